/*
 * Handles taps on a licence card's button. For action 3 it requests a purchase of the card's
 * product from LicenseManager and logs the result. It then asks the hosting BaseActivity to redraw
 * its licence views.
 */
package H2;

import android.view.View;

import common.BaseActivity;
import de.meltefen.boatspeed.billing.SubscriptionView;
import license.LicenseManager;

/** Click listener of a licence card's button: action 3 asks the store for the card's product. */
public class a_2 implements View.OnClickListener {
    private final int action;
    private final SubscriptionView view;

    public a_2(int action, SubscriptionView view) {
        this.action = action;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // Any other action value makes the tap do nothing.
        if (action == 3) {
            view.log.logDebug("Purchase " + view.product + ": " + LicenseManager.getInstance(v.getContext()).purchase(view.product));
            if (v.getContext() instanceof BaseActivity) {
                ((BaseActivity) v.getContext()).refreshSubscriptionViews();
            }
        }
    }
}
