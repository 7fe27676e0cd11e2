/*
 * Tests the anchor alarm screen together with AnchorAlertService. Robolectric does not run started
 * services, so the test takes the intent the screen's button started and builds the service from
 * it. Fixes fed to TestState's location manager then show on the screen. A fix farther than the
 * set distance from the first one makes the service start the alert activity. The distance setting
 * lives in default SharedPreferences, and a service started with a null intent reads it from
 * there.
 */
package de.meltefen.boatspeed.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.ui.DisplayFormat;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.TestState;

@RunWith(RobolectricTestRunner.class)
public class OlderAnchorScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locationManager;

    @Before
    public void setUp() {
        locationManager = TestState.gpsOn();
    }

    private void fix(double lat) {
        // Feeds a fix at the given latitude and longitude 10, passing an eleven-second Duration to
        // the feed.
        TestState.feed(locationManager, TestState.fix(lat, 10), Duration.ofSeconds(11));
    }

    private static String text(AnchorAlertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startAlarmAndStop() {
        AnchorAlertActivity activity = Robolectric.buildActivity(AnchorAlertActivity.class).setup().get();
        // With no saved setting the screen shows the 20 m default.
        assertEquals("20m", text(activity, R.id.viewSetDistance));
        activity.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.stop), text(activity, R.id.button));
        Intent start = shadowOf(activity).getNextStartedService();
        // The service is built from the exact intent the screen started and given start id 1; it
        // must post a foreground notification.
        ServiceController<AnchorAlertService> service = Robolectric.buildService(AnchorAlertService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        fix(54.0);
        // The first fix becomes both the anchor position and the current position.
        assertEquals(DisplayFormat.formatCoordinate(54.0, DisplayFormat.CoordinateAxis.LAT), text(activity, R.id.viewAnchorLat));
        assertEquals(DisplayFormat.formatCoordinate(54.0, DisplayFormat.CoordinateAxis.LAT), text(activity, R.id.currentLat));

        // 0.0003° of latitude is about 33 m, which exceeds the 20 m default, so the service starts
        // an activity with ACTION_ALERT set.
        fix(54.0003); // 33 m
        assertEquals(DisplayFormat.formatCoordinate(54.0003, DisplayFormat.CoordinateAxis.LAT), text(activity, R.id.currentLat));
        assertTrue(shadowOf(service.get()).getNextStartedActivity().getBooleanExtra(AnchorAlertService.ACTION_ALERT, false));
        // Samples the speed view's background once a second for four seconds; one sample with a
        // non-zero colour is enough to count as blinking.
        int blinks = 0;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.viewSpeed).getBackground();
            blinks += background != null && background.getColor() != 0 ? 1 : 0;
        }
        assertTrue(blinks > 0);

        activity.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.start), text(activity, R.id.button));
        assertEquals(AnchorAlertService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void closedScreenHearsNothingAndRestartedServiceKeepsTheLimit() {
        ActivityController<AnchorAlertActivity> screen = Robolectric.buildActivity(AnchorAlertActivity.class).setup();
        // The screen is torn down before the broadcast arrives, so its currentLat field stays
        // empty.
        screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AnchorAlertService.ANCHOR_BROADCAST).putExtra(AnchorAlertService.CURRENT_LOCATION, TestState.fix(54, 10)));
        TestState.idle();
        assertEquals("", text(screen.get(), R.id.currentLat));

        // the system restarts the killed service with no intent
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(AnchorAlertService.SETTING_ANCHOR_DISTANCE, 50).commit();
        // commit writes the 50 m limit synchronously, so the service created next reads it.
        AnchorAlertService service = Robolectric.buildService(AnchorAlertService.class).create().get();
        // A null intent with START_FLAG_RETRY imitates the system restart. The 33 m move then
        // stays inside the 50 m limit read from preferences, so no alert activity starts.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        fix(54.0);
        fix(54.0003); // 33 m
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void distanceAndTonePickers() {
        AnchorAlertActivity activity = Robolectric.buildActivity(AnchorAlertActivity.class).setup().get();
        activity.findViewById(R.id.changeTargetDistance).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(9);
        // Picker index 9 stands for 50 m, as the checks below show; confirming both displays it
        // and stores it in preferences.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestState.idle();
        assertEquals("50 m", text(activity, R.id.viewSetDistance));
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(app).getInt(AnchorAlertService.SETTING_ANCHOR_DISTANCE, 0));

        activity.findViewById(R.id.viewSpeed).performLongClick();
        // A long press on the speed view opens the system ringtone picker for a result.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The result is delivered by hand with request code 1 and result code 0; the picked URI is
        // then stored under SETTING_RINGTONE_URI.
        activity.onActivityResult(1, 0, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("SETTING_RINGTONE_URI", null));
    }
}
