/*
 * A card for one product that reads its product name and icon from XML attributes and fills its
 * texts from string resources named after that product. Each instance registers itself in a static
 * map keyed by product, so that billing results can find the view to update. setState sets the
 * text and enabled flag of the button, and setPrice replaces the price text.
 */
package de.meltefen.boatspeed.billing;

import H2.a_2;

import license.LicenseState;
import license.Product;

import app.ui.Logger;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.meltefen.boatspeed.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Custom view for display in subscription activity. */
public class SubscriptionView extends LinearLayout {

    /**
     * One view per product: a later view for the same product replaces the earlier entry, and no
     * shown code removes entries.
     */
    public static final Map<Product, SubscriptionView> viewsByProduct = Collections
        .synchronizedMap(new HashMap<>());
    public final Product product;
    public final Logger log = new Logger(getClass());

    public SubscriptionView(
        Context context,
        AttributeSet attrs
    ) {
        super(context, attrs);
        TypedArray typedArray = context
            .getTheme()
            .obtainStyledAttributes(attrs, R.styleable.SubscriptionView, 0, 0);
        // Attribute index 1 must hold an exact Product constant name; Enum.valueOf throws for an
        // unknown name or a missing one.
        product = Product.valueOf(typedArray.getString(1));
        log.logDebug(String.valueOf(product));
        viewsByProduct.put(product, this);
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The child layout must be inflated before the icon and label views below can be found.
        inflater.inflate(R.layout.subscription_view, this);
        Drawable icon = typedArray.getDrawable(0);
        ((ImageView) findViewById(R.id.subscriptionViewIcon)).setImageDrawable(icon);
        setLabelText("hl", R.id.subscriptionViewHeadline);
        setLabelText("text", R.id.subscriptionViewText);
        setLabelText("price", R.id.subscriptionViewPrice);
    }

    public final void setLabelText(String suffix, int viewId) {
        // For example, product MAP with suffix "hl" gives the key "license_MAP_hl".
        String labelKey = "license_" + product.name() + "_" + suffix;
        try {
            // getIdentifier returns 0 for a missing key, and setText(0) then throws, so the catch
            // leaves the label unchanged and logs the key.
            int stringId = getResources()
                .getIdentifier(labelKey, "string", getContext().getPackageName());
            ((TextView) findViewById(viewId)).setText(stringId);
        } catch (Exception ignored) {
            log.logDebug("No text " + labelKey);
        }
    }

    public void setPrice(String price) {
        ((TextView) findViewById(R.id.subscriptionViewPrice)).setText(price);
    }

    public void setState(LicenseState state) {
        Button button = (Button) findViewById(R.id.subscriptionViewButton);
        // Button text and availability by the ordinal of the state
        int ordinal = state.ordinal();
        if (ordinal == 0) {
            button.setText(R.string.license_subscribe);
            button.setEnabled(true);
        } else if (ordinal == 3) {
            button.setText(R.string.license_unavailable);
            button.setEnabled(false);
        } else if (ordinal == 1) {
            button.setText(R.string.license_in_use);
            button.setEnabled(false);
        } else {
            button.setText(R.string.license_comming_soon);
            button.setEnabled(false);
            ((TextView) findViewById(R.id.subscriptionViewPrice)).setVisibility(INVISIBLE);
        }
        // Each call attaches a new click listener, replacing any previous one.
        button.setOnClickListener(new a_2(3, this));
    }
}
