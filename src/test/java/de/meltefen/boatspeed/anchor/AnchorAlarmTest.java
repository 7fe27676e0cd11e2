/*
 * Exercises the anchor alarm through AnchorAlertActivity and AnchorAlertService together. The
 * screen's start button queues a service intent, and each test builds the service from that intent
 * by hand. Tests then feed GPS fixes 11 s apart and check the service's notification, the alert
 * screen it launches and its stop, as well as the screen's distance text, map marker, blinking and
 * dialogs.
 */
package de.meltefen.boatspeed.anchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.meltefen.boatspeed.TestState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.anchor.AlertSettings;
import app.anchor.HeatmapDatabase;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.TestState;

@RunWith(RobolectricTestRunner.class)
public class AnchorAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // Starts with fresh singletons, location granted and GPS on; the returned manager is kept
        // so that fix() and gpsListening() act on it.
        locationManager = TestState.gpsOn();
        // the phone's alarm tones
        for (Uri tone : new Uri[] {RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), TONE}) {
            // Registers the default alarm tone and TONE as media 60000 ms long with no preparation
            // delay, so the player can prepare either one; any other URI stays unknown to it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

    private void fix(double lat) {
        // Longitude is fixed at 10, so only latitude moves. Each fix arrives 11 s after the
        // previous looper time, which passes the update interval that feed() refers to.
        TestState.feed(locationManager, TestState.fix(lat, 10), Duration.ofSeconds(11));
    }

    private AnchorAlertActivity open() {
        AnchorAlertActivity activity = Robolectric.buildActivity(AnchorAlertActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String info(AnchorAlertActivity activity) {
        return ((TextView) activity.findViewById(R.id.aa_infotext)).getText().toString();
    }

    private static int background(AnchorAlertActivity activity) {
        ColorDrawable drawable = (ColorDrawable) activity.findViewById(R.id.aa_infotext).getBackground();
        // Returns 0 when the info text has no background, which the tests read as not blinking.
        return drawable == null ? 0 : drawable.getColor();
    }

    /**
     * The start intent must carry a distance of 20 m. Two fixes at the same spot must give a
     * foreground notification, the text 0 / 20 m, an anchor marker at 54.0 and one heatmap point
     * per fix.
     */
    @Test
    public void startWatchesTheAnchorAndStopEndsIt() {
        AnchorAlertActivity activity = open();
        activity.findViewById(R.id.aa_start).performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(20, start.getIntExtra("SETTING_ANCHOR_DISTANCE", 0));
        // Robolectric does not run queued services, so the service is built from the captured
        // intent with start id 1.
        ServiceController<AnchorAlertService> service = Robolectric.buildService(AnchorAlertService.class, start).create().startCommand(0, 1);
        fix(54.0);
        fix(54.0);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("0 / 20 m", info(activity));
        boolean anchor = false;
        for (Overlay overlay : activity.map.getOverlays()) {
            anchor |= overlay instanceof Marker && ((Marker) overlay).getPosition().getLatitude() == 54.0;
        }
        assertTrue("anchor marker", anchor);
        assertEquals(2, new HeatmapDatabase(app).getPoints().size());

        // A second press stops the alarm: the settings flag drops at once, and the service stops
        // itself on the next fix it receives.
        activity.findViewById(R.id.aa_start).performClick();
        assertFalse(AlertSettings.getInstance(app).isAlertServiceRunning());
        fix(54.0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Moving past the radius must start the alert screen and make the info text blink; coming back
     * inside must clear the background.
     */
    @Test
    public void driftingOffRingsAndComingBackStops() {
        AnchorAlertActivity activity = open();
        activity.findViewById(R.id.aa_start).performClick();
        ServiceController<AnchorAlertService> service = Robolectric.buildService(AnchorAlertService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        fix(54.0);
        // 0.0003° of latitude is about 0.0003 × 111 km ≈ 33 m, which is beyond the 20 m radius.
        fix(54.0003); // 33 m
        Intent front = shadowOf(service.get()).getNextStartedActivity();
        assertTrue(front.getBooleanExtra("action.alert", false));
        assertEquals("33 / 20 m", info(activity));
        int blinks = 0;
        // Samples the background at four one-second steps; the check needs at least one non-zero
        // colour among them.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            blinks += background(activity) != 0 ? 1 : 0;
        }
        assertTrue(blinks > 0);
        fix(54.0);
        assertEquals("back inside: blinking stops", 0, background(activity));
    }

    /**
     * Covers the distance picker, the result of a ringtone pick and the delayed start of the test
     * alarm.
     */
    @Test
    public void distanceToneAndTestAlarm() {
        AnchorAlertActivity activity = open();
        activity.chooseDistance(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // The picker offers 20 values (its highest index is 19), and index 9 must save 50 m.
        assertEquals(20, picker.getMaxValue() + 1);
        picker.setValue(9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(50, AlertSettings.getInstance(app).getAnchorDistance());

        // The URI in the result extra must be stored as the alarm tone and confirmed with the
        // play_ringtone toast.
        activity.onActivityResult(1, 0, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TONE));
        assertEquals(TONE, AlertSettings.getInstance(app).getRingtoneUri());
        assertEquals(app.getString(R.string.play_ringtone), ShadowToast.getTextOfLatestToast());
        // a tone that is gone gives way to the default alarm
        activity.onActivityResult(1, 0, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/99")));
        // This URI is not registered with the media player, yet the same toast must appear.
        assertEquals(app.getString(R.string.play_ringtone), ShadowToast.getTextOfLatestToast());

        // testAlert queues a service start. After 4 s the latest toast must be a single digit from
        // 1 to 3, and after 11 s in all the service must have started the alert screen.
        activity.testAlert(null);
        ServiceController<AnchorAlertService> service = Robolectric.buildService(AnchorAlertService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("[123]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(shadowOf(service.get()).getNextStartedActivity().getBooleanExtra("action.alert", false));
    }

    /**
     * Finds the screen's listener by its nested class name among all listeners registered with the
     * location manager.
     */
    private boolean gpsListening() {
        return shadowOf(locationManager).getLocationUpdateListeners().stream()
                .anyMatch(listener -> listener.getClass().getName().endsWith("AnchorAlertActivity$GpsListener"));
    }

    /**
     * After pause and stop, the screen must drop its GPS listener and ignore the service
     * broadcast, leaving anchorLocation null; restart and resume must register for GPS again.
     */
    @Test
    public void stoppedScreenLetsGoOfBroadcastsAndGps() {
        ActivityController<AnchorAlertActivity> screen = Robolectric.buildActivity(AnchorAlertActivity.class).setup();
        idle();
        assertTrue(gpsListening());
        screen.pause().stop();
        assertFalse(gpsListening());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("AnchorAlertService.Broadcast").putExtra("initialLocation", TestState.fix(54, 10)));
        idle();
        assertNull(screen.get().anchorLocation);
        screen.restart().resume();
        assertTrue(gpsListening());
    }

    /**
     * Disabling GPS while the alarm runs must stop the service, start the screen with
     * action.provider.disabled and show the provider_disabled dialog.
     */
    @Test
    public void gpsOffWarnsAndStops() {
        AnchorAlertActivity activity = open();
        activity.findViewById(R.id.aa_start).performClick();
        ServiceController<AnchorAlertService> service = Robolectric.buildService(AnchorAlertService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        service.get().onProviderDisabled(LocationManager.GPS_PROVIDER);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).getNextStartedActivity().getBooleanExtra("action.provider.disabled", false));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.provider_disabled), shadowOf(warning).getMessage().toString());
    }
}
