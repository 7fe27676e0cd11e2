/*
 * Shows the purchasable products with their state and price, and adds no ads. onCreate inflates
 * the layout, whose SubscriptionView constructors register each view in
 * SubscriptionView.viewsByProduct, and then passes this activity to
 * LicenseManager.queryProductDetails. Prices later arrive in d and are routed to views through
 * that map, so the layout must be inflated before the query starts. refreshSubscriptionViews sets
 * each button state from what LicenseManager reports as licensed.
 */
package de.meltefen.boatspeed.billing;

import Q0.e_2;
import Q0.g;
import Q0.h_2;
import Q0.i_2;
import Q0.j_2;

import common.BaseActivity;

import license.LicenseManager;
import license.LicenseState;
import license.Product;

import android.os.Bundle;

import de.meltefen.boatspeed.R;

import java.util.ArrayList;
import java.util.List;

/** Shows the licenses and their purchase state. */
public class CommerceActivity extends BaseActivity implements j_2 {

    /** @return false */
    @Override
    public final boolean isAdSupported() {
        return false;
    }

    @Override
    public final int[] getLayoutIds() {
        return new int[] { R.id.layout_subscriptions };
    }

    @Override
    public final void refreshSubscriptionViews() {
        super.refreshSubscriptionViews();
        logger.logDebug("");
        LicenseManager licenseManager = LicenseManager.getInstance(getApplicationContext());
        LicenseState stateAnnual = licenseManager.isLicensed(Product.ANNUAL)
            ? LicenseState.IN_USE
            : LicenseState.OPEN_FOR_PURCHASE;
        // A PRODUCT license overrides the annual state, so the annual view shows UNAVAILABLE when
        // PRODUCT is owned, and otherwise IN_USE or OPEN_FOR_PURCHASE from its own license.
        LicenseState stateProduct = licenseManager.isLicensed(Product.PRODUCT)
            ? LicenseState.UNAVAILABLE
            : stateAnnual;

        ((SubscriptionView) findViewById(R.id.subscriptionViewAnnual)).setState(stateProduct);
        ((SubscriptionView) findViewById(R.id.subscriptionViewVip)).setState(licenseManager.isLicensed(Product.PRODUCT)
            ? LicenseState.IN_USE
            : LicenseState.OPEN_FOR_PURCHASE);
        ((SubscriptionView) findViewById(R.id.subscriptionViewMap)).setState(licenseManager.isLicensed(Product.MAP)
            ? LicenseState.IN_USE
            : LicenseState.OPEN_FOR_PURCHASE);
        ((SubscriptionView) findViewById(R.id.subscriptionViewSync)).setState(!licenseManager.isLicensed(Product.SYNC)
            ? LicenseState.COMING_SOON
            : LicenseState.IN_USE);

        // For licensed annual, map and sync products, the price label is overwritten with the
        // license text; the PRODUCT view keeps whatever price it already has.
        if (licenseManager.isLicensed(Product.ANNUAL)) {
            ((SubscriptionView) findViewById(R.id.subscriptionViewAnnual)).setPrice(licenseManager.getLicenseText(Product.ANNUAL));
        }
        if (licenseManager.isLicensed(Product.MAP)) {
            ((SubscriptionView) findViewById(R.id.subscriptionViewMap)).setPrice(licenseManager.getLicenseText(Product.MAP));
        }
        if (licenseManager.isLicensed(Product.SYNC)) {
            ((SubscriptionView) findViewById(R.id.subscriptionViewSync)).setPrice(licenseManager.getLicenseText(Product.SYNC));
        }
    }

    @Override
    public final void d(e_2 billingResult, ArrayList productDetailsArrayList) {
        logger.logDebug(String.valueOf(billingResult));
        // Entries are processed only when field a of the result is 0; otherwise the call only logs
        // the result.
        if (billingResult.a == 0) {
            String price;
            for (i_2 details : (ArrayList<i_2>) productDetailsArrayList) {
                price = null;
                String id = details.c;
                // Find the product matching the id of the details
                Product product = null;
                // Linear search over all products by id; if no id matches, product stays null, the
                // map lookup below then finds no view, and nothing is shown for that entry.
                for (Product p : Product.values()) {
                    if (p.productId.equals(id)) {
                        product = p;
                        break;
                    }
                }
                // Entries of type "subs" take their price from the first entry of the first offer,
                // and only if an offer exists; all other types read it from details.a().
                if ("subs".equals(details.d)) {
                    List<h_2> offers = details.h;
                    if (offers.size() > 0) {
                        h_2 firstOffer = offers.get(0);
                        price = ((g) ((ArrayList) firstOffer.b.n).get(0)).a;
                    }
                } else {
                    price = details.a().a;
                }
                if (price != null) {
                    logger.logDebug(String.valueOf(product));
                    SubscriptionView view = (SubscriptionView) SubscriptionView.viewsByProduct
                        .get(product);
                    if (view != null) {
                        // The unit string depends on the matched product's own type, for example a
                        // "subs" product gets the license_pay_unit suffix appended after its
                        // price.
                        view.setPrice(price + " " + getStringResource("subs".equals(product.productType) ? R.string.license_pay_unit : R.string.license_pay_one));
                    }
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub must be inflated here, before any findViewById call in refreshSubscriptionViews
        // can find the subscription views.
        contentStub.setLayoutResource(R.layout.activity_commerce);
        contentStub.inflate();
        setTitle(R.string.activity_license);
        LicenseManager.getInstance(getApplicationContext()).queryProductDetails(this);
    }
}
