/*
 * Drives the licence shop and the permission screen under Robolectric. The first test builds
 * CommerceActivity and checks the fixed card texts. It then clicks subscribe against a store that
 * refuses, passes two price lists through screen.d, and forces owned licences through
 * LicenseManager before calling refreshSubscriptionViews. The second test seeds granted and denied
 * permissions on the shadow application before the screen is built, so its switches can be checked
 * at once. It then calls each show handler and reads the requests and intents that the shadow
 * activity recorded. TestState.reset runs before each test, since the first test changes licence
 * state.
 */
package de.meltefen.boatspeed.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import Q0.e_2;
import Q0.g;
import Q0.h_2;
import Q0.i_2;
import app.ui.WindSettings;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.TestState;
import de.meltefen.boatspeed.other.PermissionScreen;
import license.LicenseManager;
import license.Product;

@RunWith(RobolectricTestRunner.class)
public class LicenceAndPermissionScreenTest {

    /**
     * The same application the activities run in, used both for string lookups and as the shadow
     * on which permissions are granted or denied.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestState.reset();
    }

    /**
     * Casts whatever the card holds under id to TextView, so a layout change that swaps the widget
     * type fails here with a ClassCastException.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Every card reuses one layout with the same button id, so the lookup starts from the card
     * view; a lookup from the activity would return only the first matching button.
     */
    private static Button button(Activity screen, int card) {
        return screen.findViewById(card).findViewById(R.id.subscriptionViewButton);
    }

    @Test
    public void cardsFollowTheStoreWhichRefusesPurchases() {
        // setup() runs create, start and resume, so the cards are filled before any assertion
        // reads them.
        CommerceActivity screen = Robolectric.buildActivity(CommerceActivity.class).setup().get();
        View annual = screen.findViewById(R.id.subscriptionViewAnnual);
        assertEquals(app.getString(R.string.license_ANNUAL_hl), text(annual, R.id.subscriptionViewHeadline));
        assertEquals(app.getString(R.string.license_ANNUAL_text), text(annual, R.id.subscriptionViewText));
        assertEquals(app.getString(R.string.license_subscribe), button(screen, R.id.subscriptionViewAnnual).getText().toString());
        assertTrue(button(screen, R.id.subscriptionViewAnnual).isEnabled());
        // The sync card shows the coming-soon label and hides its price with INVISIBLE, which
        // keeps the space the price takes in the layout.
        assertEquals(app.getString(R.string.license_comming_soon), button(screen, R.id.subscriptionViewSync).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.subscriptionViewSync).findViewById(R.id.subscriptionViewPrice).getVisibility());

        // subscribing asks the store, which refuses: nothing changes
        button(screen, R.id.subscriptionViewAnnual).performClick();
        // After the refused purchase the licence, the enabled button and the full-version flag
        // must all be unchanged; checking all three catches a partial update.
        assertFalse(LicenseManager.getInstance(app).isLicensed(Product.ANNUAL));
        assertTrue(button(screen, R.id.subscriptionViewAnnual).isEnabled());
        assertFalse(WindSettings.isFullVersion());

        // prices come from a store answer; any other answer changes nothing
        i_2 annualDetails = new i_2("annual", "subs", Arrays.asList(new h_2(new ArrayList<>(Arrays.asList(new g("9,99 €"))))), null);
        i_2 mapDetails = new i_2("sea_charts", "inapp", new ArrayList<>(), new g("4,99 €"));
        // The annual entry carries its price text inside nested lists with null as the last
        // argument, while the map entry has an empty list and its price as the last argument.
        // After the call with e_2(3) the annual card still shows the fixed license_ANNUAL_price
        // text, so the list passed with it has no effect.
        screen.d(new e_2(3), new ArrayList<>(Arrays.asList(annualDetails, mapDetails)));
        assertEquals(app.getString(R.string.license_ANNUAL_price), text(annual, R.id.subscriptionViewPrice));
        // With e_2(0) the same list is applied, and the checks below show both price positions are
        // read. The subscription shows "9,99 €" and the pay unit, the one-time product shows "4,99
        // €" and the one-off suffix, each joined by one space.
        screen.d(new e_2(0), new ArrayList<>(Arrays.asList(annualDetails, mapDetails)));
        assertEquals("9,99 € " + app.getString(R.string.license_pay_unit), text(annual, R.id.subscriptionViewPrice));
        assertEquals("4,99 € " + app.getString(R.string.license_pay_one), text(screen.findViewById(R.id.subscriptionViewMap), R.id.subscriptionViewPrice));

        // owned licences, as only a test may set them
        LicenseManager.getInstance(app).setLicensed(Product.PRODUCT, true);
        // The licence is set directly rather than bought, and the views are refreshed by hand
        // before the buttons are read.
        screen.refreshSubscriptionViews();
        // Owning Product.PRODUCT marks the VIP card as in use and turns the annual card's button
        // to unavailable.
        assertEquals(app.getString(R.string.license_in_use), button(screen, R.id.subscriptionViewVip).getText().toString());
        assertEquals(app.getString(R.string.license_unavailable), button(screen, R.id.subscriptionViewAnnual).getText().toString());
    }

    @Test
    public void permissionScreenShowsGrantsAndAsks() {
        // Grants are in place before the activity is built, because the switch states are asserted
        // right after setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A one-element array lets the anonymous callback change a counter the test reads; a plain
        // local int could not be changed from inside it.
        int[] starts = {0};
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { starts[0]++; }
            @Override public void onActivityCreated(Activity activity, android.os.Bundle state) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        PermissionScreen screen = Robolectric.buildActivity(PermissionScreen.class).setup().get();
        // Counting onActivityStarted shows the screen is started exactly once; a second start from
        // within the screen would make this 2.
        assertEquals("started once", 1, starts[0]);
        assertTrue(((SwitchCompat) screen.findViewById(R.id.check_location)).isChecked());
        // Background location is denied, so its switch stays off even though fine and coarse
        // location are granted.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_location_always)).isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.check_notifications)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.check_notifications).getVisibility());
        // No grant concerns the battery setting, and its switch is expected off.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_battery)).isChecked());

        // Each handler accepts null as the clicked view.
        screen.showLocationPermissions(null);
        // The requests are told apart by their request codes: 12 after the location handler and 13
        // after the notification handler.
        assertEquals(12, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.showNotificationPermissions(null);
        assertEquals(13, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Two entries are drained from the started-activity queue so that the next one read
        // belongs to showAppPermissions.
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).getNextStartedActivity();
        screen.showAppPermissions(null);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings screen is opened for this app alone, through a package: URI built from the
        // package name.
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        screen.showBatteryDialog(null);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
