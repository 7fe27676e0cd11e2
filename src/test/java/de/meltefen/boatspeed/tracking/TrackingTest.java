/*
 * Robolectric tests that drive the speed screen, TrackingService and the track map together
 * through one LocationManager that setUp switches to GPS-on. The helpers build the screen or the
 * service and then call idle(). They also shape fixes by accuracy and time, hand them to
 * TestState.feed, and count today's stored rows. Each tracking test first picks a mode in a menu
 * and takes the service intent the activity recorded. It runs that intent through runService and
 * then checks the tracker class, the notification, preferences, dialogs and database rows.
 */
package de.meltefen.boatspeed.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static de.meltefen.boatspeed.TestState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.TestState;
import de.meltefen.boatspeed.speed.SpeedActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from setUp so that fed fixes and provider switches in the tests reach the same manager
     * the app reads.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        locationManager = TestState.gpsOn();
    }

    private SpeedActivity screen() {
        // setup() takes the activity through create, start and resume before idle() runs.
        SpeedActivity activity = Robolectric.buildActivity(SpeedActivity.class).setup().get();
        idle();
        return activity;
    }

    private ServiceController<TrackingService> runService(Intent intent) {
        // Robolectric only records services that the activity starts, so the tests build and start
        // them here; startCommand takes flags 0 and start id 1.
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    /**
     * Accuracy and time are set after TestState.fix, so a test can make a fix inaccurate or place
     * it 31 s after the last one.
     */
    private Location fix(double lat, float accuracy, long time) {
        Location fix = TestState.fix(lat, 10);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }

    private void feed(Location fix) {
        TestState.feed(locationManager, fix, Duration.ofSeconds(31));
    }

    private int storedToday() {
        // Only rows for the current date are counted, so all fixes fed in a test must have times
        // on today.
        Cursor cursor = TrackDatabase.Holder.getInstance(app).getTrackingData(new Date());
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Reads the private field "tracker" by reflection; renaming that field makes these tests throw
     * NoSuchFieldException.
     */
    private static Object tracker(TrackingService service) throws Exception {
        Field field = TrackingService.class.getDeclaredField("tracker");
        field.setAccessible(true);
        return field.get(service);
    }

    @Test
    public void regattaRecordsFilteredFixesInTheForeground() throws Exception {
        SpeedActivity activity = screen();
        Menu menu = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The unit is set to km/h before tracking starts, so the later checks show that the mode
        // broadcast left the chosen unit ticked.
        menu.performIdentifierAction(R.id.menu_kmh, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_tracking_regatta);
        Intent start = shadowOf(activity).getNextStartedService();
        // The mode travels as a Serializable extra named "trackingMode", which runService passes
        // straight to the service.
        assertEquals(TrackingManager.TrackingMode.REGATTA, start.getSerializableExtra("trackingMode"));

        TrackingService service = runService(start).get();
        assertEquals(BaseLocationTracker.class, tracker(service).getClass());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's tap target is the track map with stopTrackingService set, which is
        // the case the second test covers.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MapsActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("stopTrackingService", false));
        // The mode is stored by enum name in the default preferences.
        assertEquals("REGATTA", PreferenceManager.getDefaultSharedPreferences(app).getString("trackingMode", null));
        // the broadcast reached the screen: mode and unit ticked, toast shown
        assertTrue(menu.findItem(R.id.menu_tracking_regatta).isChecked());
        for (int id : new int[]{R.id.menu_tracking_regatta, R.id.menu_kmh}) {
            assertTrue(activity.optionsMenu.findItem(id).isChecked());
        }
        assertFalse(activity.optionsMenu.findItem(R.id.menu_kph).isChecked());
        assertEquals("Tracking mode: REGATTA", ShadowToast.getTextOfLatestToast());

        // Trace: 0.0001° of latitude is about 11 m, below the distance kept, while 0.001° is about
        // 111 m from the first stored fix; accuracy 500 is not stored, so 2 rows remain.
        long now = System.currentTimeMillis();
        feed(fix(54.0, 5, now));
        feed(fix(54.0001, 5, now + 31000));        // 11 m: too close
        feed(fix(54.001, 5, now + 62000));         // 111 m: kept, speed derived
        feed(fix(54.002, 500, now + 93000));       // inaccurate: held back
        assertEquals(2, storedToday());
        Cursor cursor = TrackDatabase.Holder.getInstance(app).getTrackingData(new Date());
        cursor.moveToLast();
        // The speed comes from the last stored fix: 111.2 m / 62 s ≈ 1.79 m/s. Measuring from the
        // skipped fix instead would give about 100 m / 31 s ≈ 3.2 m/s, outside the 0.1 tolerance.
        assertEquals(111.2 / 62, cursor.getFloat(cursor.getColumnIndex("speed")), 0.1);
        cursor.close();
        // All four fixes lie on one day, so exactly one day key is listed.
        assertEquals(Collections.singletonList(TrackDatabase.DateKeys.dayKey(now)), TrackDatabase.Holder.getInstance(app).getTrackingDays());
    }

    @Test
    public void trackMapFromNotificationStopsTrackingAndShowsToday() {
        Intent open = new Intent(app, MapsActivity.class).putExtra("stopTrackingService", true);
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
        assertEquals(TrackingService.class.getName(), shadowOf(map).getNextStoppedService().getComponent().getClassName());
        // Both sides are reduced to day keys, so the time of day of the selected date does not
        // matter.
        assertEquals(DisplayFormatDay.today(), DisplayFormatDay.of(map.getSelectedDates().get(0)));
    }

    @Test
    public void daysailAsksAboutBatteryAndTracksPeriodically() throws Exception {
        SpeedActivity activity = screen();
        shadowOf(activity).clickMenuItem(R.id.menu_tracking_daysail);
        AlertDialog battery = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral answer sets the counter to 1, and the dialog still comes back on the next
        // mode choice below.
        battery.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("SETTING_BATTERY_MANAGER_COUNTER", 0));
        TrackingService service = runService(shadowOf(activity).getNextStartedService()).get();
        // DAYSAIL gets PeriodicLocationTracker, whereas REGATTA gets BaseLocationTracker.
        assertEquals(PeriodicLocationTracker.class, tracker(service).getClass());

        shadowOf(activity).clickMenuItem(R.id.menu_tracking_cruising);
        battery = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative answer stores 99, and after that choosing a mode shows no further dialog.
        assertEquals(99, PreferenceManager.getDefaultSharedPreferences(app).getInt("SETTING_BATTERY_MANAGER_COUNTER", 0));
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).clickMenuItem(R.id.menu_tracking_daysail);
        assertEquals("asked no more", shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void offAndLostProviderStopTracking() {
        ActivityController<SpeedActivity> controller = Robolectric.buildActivity(SpeedActivity.class).setup();
        SpeedActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_tracking_off);
        assertEquals(TrackingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // paused and resumed without being stopped, as under a permission dialog
        controller.pause().resume();

        // GPS switched off: tracking ends and the screen offers the location settings
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the service sets the mode back to OFF and the screen shows a dialog.
        ServiceController<TrackingService> service = runService(new Intent(app, TrackingService.class).putExtra("trackingMode", TrackingManager.TrackingMode.REGATTA));
        assertEquals(TrackingManager.TrackingMode.OFF, TrackingManager.getInstance(app).getTrackingMode());
        assertTrue(((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
        // Destroyed so that the next runService builds a fresh service.
        service.destroy();

        // permission taken away: tracking ends and the screen asks for it again
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        runService(new Intent(app, TrackingService.class).putExtra("trackingMode", TrackingManager.TrackingMode.REGATTA));
        // The still-running activity is asked for location permission with request code 44.
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Day keys as the app writes them, for comparing days. */
    static class DisplayFormatDay {
        /**
         * Turns a Date into the same day key the database uses, so two dates on one day compare
         * equal.
         */
        static String of(Date date) {
            return TrackDatabase.DateKeys.dayKey(date.getTime());
        }

        static String today() {
            return of(new Date());
        }
    }
}
