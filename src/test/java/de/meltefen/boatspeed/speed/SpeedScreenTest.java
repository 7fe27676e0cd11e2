/*
 * Drives SpeedActivity under Robolectric with simulated GPS fixes, sensor events, dialogs and a
 * shadow text-to-speech engine, and checks what the screen shows, saves and speaks. Settings are
 * written into default shared preferences before start() so the activity reads them while it is
 * created, and every fix goes through TestState.feed with the location manager captured before
 * each test. Dialogs are reached through ShadowAlertDialog.getLatestDialog, so each must be read
 * right after it is opened. The speech test rewinds a private time field by reflection instead of
 * waiting out the interval.
 */
package de.meltefen.boatspeed.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.meltefen.boatspeed.TestState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.ui.DisplayFormat;
import app.wind.BarChartView;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.TestState;
import de.meltefen.boatspeed.navigation.NavigationActivity;

@RunWith(RobolectricTestRunner.class)
public class SpeedScreenTest {

    private LocationManager locationManager;

    @Before
    public void gpsOn() {
        // Runs before every test, so each starts with GPS enabled and keeps the manager that fix()
        // feeds.
        locationManager = TestState.gpsOn();
    }

    private static void setting(String key, boolean value) {
        // commit() writes synchronously, so the value is stored before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    private static SpeedActivity start() {
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // main-looper work those steps posted.
        SpeedActivity activity = Robolectric.buildActivity(SpeedActivity.class).setup().get();
        idle();
        return activity;
    }

    private void fix(float speed, Float bearing) {
        Location fix = TestState.fix(54.5, 10.25);
        fix.setSpeed(speed);
        // Without setBearing the fix carries no bearing, which the second fix in the first test
        // relies on.
        if (bearing != null) {
            fix.setBearing(bearing);
        }
        // the screen asks for a fix every 2 s
        TestState.feed(locationManager, fix, java.time.Duration.ofSeconds(3));
    }

    @Test
    public void fixUpdatesSpeedBearingPositionAndVmg() {
        setting("SETTING_SHOW_VMG", true);
        SpeedActivity activity = start();
        activity.windSettings.setWindDirection(0);
        fix(5, 60f);
        // 5 m/s is 5 × 3600 / 1852 ≈ 9.72 knots, so the default unit shows "9.7".
        assertEquals(DisplayFormat.formatAbsSpeed(5, R.id.menu_kph), activity.speedView.value);
        assertEquals("9.7", activity.speedView.value);
        assertEquals("60°", activity.bearingView.value);
        assertEquals(DisplayFormat.formatCoordinate(54.5, DisplayFormat.CoordinateAxis.LAT), ((TextView) activity.findViewById(R.id.viewLat)).getText().toString());
        VmgView vmg = activity.findViewById(R.id.viewVmg);
        // With the wind at 0° and the course at 60°, VMG is cos 60° × 5 = 2.5.
        assertEquals(DisplayFormat.formatSpeed(2.5, R.id.menu_kph), vmg.value);

        fix(5, null);
        // A fix without a bearing shows a speed of "0.0" even though it reports 5 m/s.
        assertEquals("0.0", activity.speedView.value);

        // in landscape VMG stands beside the speed, outside the part that goes with bearing and heeling
        setting("SETTING_SHOW_BEARING", false);
        RuntimeEnvironment.setQualifiers("+land");
        SpeedActivity landscape = start();
        fix(5, 60f);
        vmg = landscape.findViewById(R.id.viewVmg);
        // A non-zero size shows the VMG view was laid out in the landscape layout even with the
        // bearing view switched off.
        assertTrue(vmg.getWidth() > 0 && vmg.getHeight() > 0);
        assertEquals(DisplayFormat.formatSpeed(2.5, R.id.menu_kph), vmg.value);
    }

    @Test
    public void speedSettingsDialogSavesOnOkOnly() {
        SpeedActivity activity = start();
        activity.speedView.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.speed_vmg)).setChecked(true);
        // Cancel must discard the ticked checkbox, so the stored VMG setting stays false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.settings.isShowVmg());

        shadowOf(activity).clickMenuItem(R.id.speed_menu);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.speed_vmg)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.speed_bearing)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.menu_nightmode)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.seekBar_speek_speed)).setProgress(SpeedSettings.SpeechInterval.MIN_1.ordinal());
        // The seek bar position is the SpeechInterval ordinal, so MIN_1's ordinal selects one
        // minute; OK stores all four changes at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SpeedSettings.SpeechInterval.MIN_1, activity.settings.getSpeedSpeech());
        // Saving restarts the screen by starting SpeedActivity again, and the next instance built
        // shows the saved VMG, bearing and night-mode choices.
        assertEquals(SpeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SpeedActivity restarted = start();
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.viewVmg).getVisibility());
        assertEquals(View.GONE, restarted.bearingView.getVisibility());
        // Night mode switches the alert colour to dark red.
        assertEquals(restarted.getResources().getColor(R.color.darkred), SpeedTheme.getAlertColor(restarted));
    }

    @Test
    public void windDialogSetsVmgDirection() {
        setting("SETTING_SHOW_VMG", true);
        SpeedActivity activity = start();
        activity.findViewById(R.id.viewVmg).performLongClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The NumberPicker sits somewhere inside the dialog's view tree, so it is found by a
        // recursive search from the decor view.
        NumberPicker picker = findPicker(dialog.getWindow().getDecorView());
        picker.setValue(180);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(180, activity.windSettings.getWindDirection());
        fix(5, 0f);
        // Wind 180° and course 0° are 180° apart, so VMG is cos 180° × 5 = −5.
        assertEquals(DisplayFormat.formatSpeed(-5, R.id.menu_kph), ((VmgView) activity.findViewById(R.id.viewVmg)).value);
    }

    /**
     * Depth-first search returning the first NumberPicker met in child order, or null when the
     * tree holds none.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NumberPicker found = findPicker(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void heelingFromSensorsAndZeroedByDialog() {
        setting("SETTING_SHOW_HEELING", true);
        // Both sensors are added to the shadow manager before start(), so they exist when the
        // activity is created.
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(magnetic);
        SpeedActivity activity = start();
        // One magnetic reading, then an accelerometer reading whose 4.9 and 8.487049 are 9.8 × sin
        // 30° and 9.8 × cos 30°.
        send(shadowSensors, magnetic, 1, 0, 30, -30);
        // gravity tilted 30 degrees sideways
        send(shadowSensors, accelerometer, 1_000_000_000L, 4.9f, 0, 8.487049f);

        activity.heelingView.performLongClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog opened from the heeling view stores the current 30° heel under
        // setting_corrective.
        assertEquals(30f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("setting_corrective", 0), 0.01f);
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, long time, float x, float y, float z) {
        // Builds one event with the given timestamp and hands it to every listener the shadow
        // manager holds for that sensor.
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).setTimestamp(time).build();
        sensors.sendSensorEventToListeners(event, sensor);
    }

    @Test
    public void heelingWithoutMagneticSensorShowsToastAndListensToNone() {
        setting("SETTING_SHOW_HEELING", true);
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SpeedActivity activity = start();
        // With only an accelerometer present, drawing the heeling view leaves a warning toast and
        // no sensor listener is registered at all.
        activity.heelingView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(activity.getString(R.string.heeling_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(sensors.getListeners().isEmpty());
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which the getPixel checks below
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topSpeedBarsOnlyOnSpeedScreen() {
        SpeedActivity activity = start();
        assertTrue(activity.speedView.backgroundProvider instanceof BarChartView);
        Bitmap empty = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        activity.speedView.backgroundProvider.draw(new Canvas(empty));
        // Before any fix nothing is drawn, so the corner pixel stays fully transparent.
        assertEquals(0, empty.getPixel(119, 59));
        fix(5, 10f);
        fix(2, 10f);
        Bitmap bars = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        bars.eraseColor(Color.WHITE);
        // The bitmap is pre-filled white so that drawn pixels can be told apart from the
        // background.
        activity.speedView.backgroundProvider.draw(new Canvas(bars));
        assertTrue("last bar shows on the day background", bars.getPixel(118, 59) != Color.WHITE);
        // Row 59 is the bottom edge and row 30 mid-height: the last bar, for the 2 m/s fix after
        // the 5 m/s one, colours the bottom but stays below the middle.
        assertEquals("its height follows the shown value", Color.WHITE, bars.getPixel(118, 30));

        setting("SETTING_SHOW_TOPSPEED", true);
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The navigation screen gets no bar background even with the top-speed setting on.
        assertNull(navigation.speedView.backgroundProvider);
    }

    @Test
    public void speechAtIntervalsAndShutdownOnPause() throws Exception {
        SpeedActivity activity = start();
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // the engine reports that it is ready
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        fix(5, 10f);
        // With no interval set, a ready engine still speaks nothing.
        assertNull("speech off", lastSpoken());

        // Writing the interval straight into preferences takes effect on the next fix without
        // reopening the screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("SETTING_SPEACH_SPEED", SpeedSettings.SpeechInterval.SEC_10.ordinal()).commit();
        fix(5, 10f);
        assertTrue(lastSpoken().startsWith("9.7 kts"));
        tts.clearLastSpokenText();
        fix(6, 10f);
        // This fix comes about 3 s after the spoken one, inside SEC_10's 10 000 ms, so the cleared
        // text stays empty.
        assertNull("within 10 s nothing is spoken again", lastSpoken());

        activity.onPause();
        assertTrue(tts.isShutdown());

        // back on the screen 10 s later: the first text starts a new engine, the next is spoken
        activity.onResume();
        // Rewinds lastSpeechTime so the interval counts as elapsed without advancing the clock.
        tenSecondsLater(activity);
        fix(6, 10f);
        ShadowTextToSpeech restarted = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The new engine must also report ready before it will speak.
        restarted.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tenSecondsLater(activity);
        fix(6, 10f);
        // 6 m/s is about 11.66 knots, spoken as "11.7".
        assertTrue(restarted.getLastSpokenText().startsWith("11.7 kts"));
    }

    private static void tenSecondsLater(SpeedActivity activity) throws Exception {
        java.lang.reflect.Field field = SpeedActivity.class.getDeclaredField("lastSpeechTime");
        field.setAccessible(true);
        // Moving the stored time back by 10 001 ms, one more than SEC_10's 10 000 ms, puts the
        // last speech strictly beyond the interval.
        field.setLong(activity, field.getLong(activity) - 10001);
    }

    private static String lastSpoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns null when no engine has been created yet, instead of failing on the shadow
        // lookup.
        return tts == null ? null : ((ShadowTextToSpeech) Shadow.extract(tts)).getLastSpokenText();
    }
}
