/*
 * Checks the static formatting and calculation rules behind the speed screen without starting an
 * activity: unit conversion and text formatting in DisplayFormat, UTC ISO timestamps, the VMG
 * formula, speech interval lookup and theme-dependent colours. Only the ISO test touches shared
 * state, the JVM default time zone, and it puts the old zone back in a finally block.
 */
package de.meltefen.boatspeed.speed;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

import app.ui.DisplayFormat;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.TestState;

@RunWith(RobolectricTestRunner.class)
public class SpeedRulesTest {

    @Test
    public void unitsConvertAndFormat() {
        // The input is in metres per second: 10 m/s is 36.0 km/h, 10 × 3600 / 1852 ≈ 19.44 knots
        // and about 22.37 mph, each rounded to one decimal.
        assertEquals("36.0", DisplayFormat.formatAbsSpeed(10, R.id.menu_kmh));
        assertEquals("19.4", DisplayFormat.formatAbsSpeed(10, R.id.menu_kph));
        assertEquals("22.4", DisplayFormat.formatAbsSpeed(10, R.id.menu_milesPh));
        assertEquals("10.0", DisplayFormat.formatAbsSpeed(10, R.id.menu_ms));
        // Under the km/h unit 1000 m stays in whole metres while 1500 m switches to kilometres,
        // and under knots 1852 m is exactly one nautical mile.
        assertEquals("1000 m", DisplayFormat.formatDistance(1000, R.id.menu_kmh));
        assertEquals("1.5 km", DisplayFormat.formatDistance(1500, R.id.menu_kmh));
        assertEquals("1.0 nm", DisplayFormat.formatDistance(1852, R.id.menu_kph));
        assertEquals("km/h", DisplayFormat.speedUnit(R.id.menu_kmh));
    }

    @Test
    public void isoTimesAreUtcWhateverTheZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // The cached formatter is cleared so it is rebuilt under the Berlin zone; one cached
            // by an earlier test could otherwise hide a zone-dependent result.
            TestState.clear("app.ui.DisplayFormat", "isoFormatCache");
            assertEquals("1970-01-01T00:00:00Z", DisplayFormat.formatIsoDateTime(new Date(0)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void vmgFoldsTheAngle() {
        // The middle argument acts as the speed and the difference of the outer two as the angle:
        // 350 and 10 are 340° apart, folded to 20°, giving cos 20° × 10 ≈ 9.40; a 90° angle gives
        // 0 and 180° gives the speed negated.
        assertEquals(10f, VmgView.computeVmg(10, 10, 10), 0.001f);
        assertEquals(Math.cos(Math.toRadians(20)) * 10, VmgView.computeVmg(350, 10, 10), 0.001);
        assertEquals(0f, VmgView.computeVmg(90, 10, 0), 0.001f);
        assertEquals(-10f, VmgView.computeVmg(180, 10, 0), 0.001f);
    }

    @Test
    public void speechIntervalsFromIndex() {
        // Indexes below zero or past the last entry fall back to NONE rather than throwing.
        assertEquals(SpeedSettings.SpeechInterval.NONE, SpeedSettings.SpeechInterval.fromIndex(-1));
        assertEquals(SpeedSettings.SpeechInterval.NONE, SpeedSettings.SpeechInterval.fromIndex(7));
        assertEquals(10000, SpeedSettings.SpeechInterval.fromIndex(1).getIntervalMillis());
        assertEquals(900000, SpeedSettings.SpeechInterval.fromIndex(6).getIntervalMillis());
    }

    @Test
    public void nightThemeColours() {
        ContextThemeWrapper night = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.NightTheme);
        assertEquals(Color.rgb(100, 0, 0), SpeedTheme.getHeelingColor(night));
        ContextThemeWrapper day = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertEquals(Color.GRAY, SpeedTheme.getHeelingColor(day));
    }
}
