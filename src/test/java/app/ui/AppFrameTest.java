/*
 * Drives real app screens under Robolectric and checks the shared screen frame: drawer and
 * options-menu navigation, the settings dialog, long-press sharing of the position, the lock, help
 * and buy entries, and the location permission-then-GPS sequence. Each test builds a screen with
 * start(), acts through menus, dialogs or direct callbacks, then reads what was launched with
 * next() or classOf(), or reads dialogs and toasts through shadows. Each read takes one started
 * intent off a queue, so checks must follow the order of the actions.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.meltefen.boatspeed.TestState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.billing.CommerceActivity;
import de.meltefen.boatspeed.navigation.NavigationActivity;
import de.meltefen.boatspeed.other.HelpActivity;
import de.meltefen.boatspeed.other.LockScreenActivity;
import de.meltefen.boatspeed.other.RegattaActivity;
import de.meltefen.boatspeed.speed.SpeedActivity;
import de.meltefen.boatspeed.tracking.MapsActivity;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

    /**
     * Grants both fine and coarse location on the test application, so a screen that checks either
     * one sees it granted.
     */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * setup() runs create, start, resume and visible; draining the main looper afterwards means
     * work posted during creation has run before any assertion.
     */
    private static <T extends android.app.Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /**
     * Takes the next started intent off the queue. It returns null when none is queued,
     * Intent.class for an implicit intent without a component, and otherwise the target class. A
     * second call after a single action therefore sees null.
     */
    private static Class<?> next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? Intent.class : classOf(intent);
    }

    /**
     * Resolves the component's class by name; a missing class fails the test with AssertionError
     * instead of a checked exception.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starting RegattaActivity must disable its own drawer entry, leave the others enabled and
     * store its class name under SETTING_LAST_ACTIVITY. Each later menu action must then queue
     * exactly one matching screen.
     */
    @Test
    public void drawerAndOptionsMenuOpenScreens() {
        RegattaActivity activity = start(RegattaActivity.class);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertFalse("current screen's entry is disabled", nav.getMenu().findItem(R.id.menu_regatta).isEnabled());
        assertTrue(nav.getMenu().findItem(R.id.menu_speed).isEnabled());
        assertEquals(RegattaActivity.class.getName(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTING_LAST_ACTIVITY", null));

        // The navigation entry goes through the NavigationView menu with performIdentifierAction;
        // the others go through the options menu with clickMenuItem.
        nav.getMenu().performIdentifierAction(R.id.menu_navigation, 0);
        assertEquals(NavigationActivity.class, next(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_tracking);
        assertEquals(MapsActivity.class, next(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_aalert);
        assertEquals(de.meltefen.boatspeed.anchor.AnchorAlertActivity.class, next(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_speed);
        assertEquals(SpeedActivity.class, next(activity));
    }

    /**
     * Cancel must leave the speed unit at menu_kph even though menu_kmh was checked; OK must store
     * menu_kmh and relaunch SpeedActivity.
     */
    @Test
    public void settingsDialogSavesOnOkAndKeepsOnCancel() {
        SpeedActivity activity = start(SpeedActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.menu_kmh)).setChecked(true);
        // The negative button discards the radio choice, so the unit read back is still menu_kph.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(R.id.menu_kph, activity.windSettings.getSpeedUnit());

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.menu_kmh)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.menu_location_format_decimal)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.menu_kmh, activity.windSettings.getSpeedUnit());
        // OK relaunches the same screen, which shows up as a queued SpeedActivity intent.
        assertEquals(SpeedActivity.class, next(activity));

        // the restarted screen shows speeds in km/h and coordinates as decimal degrees
        SpeedActivity restarted = start(SpeedActivity.class);
        // Only the latitude view is checked: with the decimal format chosen, its text must begin
        // with 54.5.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.5);
        fix.setLongitude(10.25);
        fix.setSpeed(10);
        fix.setBearing(90);
        restarted.onLocationChanged(fix);
        assertEquals(R.id.menu_kmh, restarted.windSettings.getSpeedUnit());
        assertTrue(((TextView) restarted.findViewById(R.id.viewLat)).getText().toString().startsWith("54.5"));
    }

    /**
     * A long press on the latitude view opens a dialog only once a fix exists. Its neutral button
     * shares the position as text through a chooser, and its positive button opens a geo: URI.
     */
    @Test
    public void longPressOnPositionSharesIt() {
        grantLocation();
        SpeedActivity activity = start(SpeedActivity.class);
        View latView = activity.findViewById(R.id.viewLat);
        latView.performLongClick();
        // Robolectric starts each test with no recorded dialog, so null proves that the first long
        // press showed none.
        assertNull("no fix, no dialog", ShadowAlertDialog.getLatestDialog());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.5);
        fix.setLongitude(10.25);
        activity.onLocationChanged(fix);
        latView.performLongClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT. The shared text must begin
        // with the screen's own latitude formatting of 54.5.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(DisplayFormat.formatCoordinate(54.5, DisplayFormat.CoordinateAxis.LAT)));

        latView.performLongClick();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The data must start geo:54.5,10.25?q=, which is latitude then longitude from the fix;
        // the query after it is not checked.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("geo:54.5,10.25?q="));

        // no maps app: starting it fails as on a phone
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        latView.performLongClick();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.google_maps_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lock must show the screen_locked toast and open LockScreenActivity. Help must pass
     * sailing.html in HELP_PAGE. The buy entry must be visible on a fresh app and open
     * CommerceActivity.
     */
    @Test
    public void lockHelpAndBuyEntries() {
        SpeedActivity activity = start(SpeedActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_lock_screen);
        assertEquals(activity.getString(R.string.screen_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(LockScreenActivity.class, next(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_help);
        // The help intent is read directly rather than through next(), because its extra must be
        // checked as well.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class, classOf(help));
        assertEquals("sailing.html", help.getStringExtra("HELP_PAGE"));

        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.menu_buy_version).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_buy_version);
        assertEquals(CommerceActivity.class, next(activity));
    }

    /**
     * With location denied, starting the screen requests permission with request code 44. Once
     * location is granted but GPS is off, the permission callback shows a settings dialog; with
     * GPS on, the same callback starts updates.
     */
    @Test
    public void locationChecksAskForPermissionThenSettingsThenStart() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SpeedActivity activity = start(SpeedActivity.class);
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantLocation();
        LocationManager lm = (LocationManager) activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Empty permission and result arrays are passed in, so the outcome depends on the
        // permission and provider state set just before the call, not on the callback's arguments.
        activity.onRequestPermissionsResult(44, new String[0], new int[0]);
        android.app.AlertDialog settings = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(settings.isShowing());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.onRequestPermissionsResult(44, new String[0], new int[0]);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1);
        fix.setLongitude(2);
        shadowOf(lm).simulateLocation(fix);
        // Lets the simulated fix reach the screen before its last location is compared.
        idle();
        assertEquals(fix, activity.getLastLocation());
    }
}
