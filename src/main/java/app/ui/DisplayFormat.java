/*
 * Turns metres, metres per second, kelvin, degrees and dates into display strings, with the unit
 * picked by a menu resource id. The static coordinateFormat setting decides how formatCoordinate
 * renders a position, and CoordinateFormat maps menu ids back to that setting. Dates share static
 * formatter instances; parseDates and formatDates convert between date lists and string sets with
 * one pattern, and ISO timestamps use a UTC formatter built on first use.
 */
package app.ui;

import android.annotation.SuppressLint;

import de.meltefen.boatspeed.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class DisplayFormat {

    /**
     * Global and mutable: formatCoordinate reads it on each call, and fromMenuId falls back to it,
     * so changing it affects every later coordinate string.
     */
    public static DisplayFormat.CoordinateFormat coordinateFormat = DisplayFormat.CoordinateFormat.MIXED;

    /**
     * These four date patterns use the device's default time zone, unlike the UTC formatter built
     * by getIsoFormat.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat longTimeFormat = new SimpleDateFormat("HH:mm:ss");

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final NumberFormat oneDecimalFormat = new DecimalFormat("0.0");
    /**
     * Minutes are padded to two integer digits and four decimals, e.g. 5.5 gives 05.5000;
     * twoDigitFormat turns 7 into 07.
     */
    private static final NumberFormat minutesFormat = new DecimalFormat("00.0000");
    private static final NumberFormat twoDigitFormat = new DecimalFormat("00");
    private static final NumberFormat integerFormat = new DecimalFormat("0");
    private static final NumberFormat sixDecimalFormat = new DecimalFormat("0.000000");

    private static SimpleDateFormat isoFormatCache = null;

    private static final Logger logger = new Logger(DisplayFormat.class);

    public static List<Date> parseDates(Set<String> input) {
        // Null in gives null out; strings that do not match yyyy-MM-dd HH:mm:ss are logged and
        // skipped, so the list can be shorter than the set, and its order follows the set's
        // iteration order.
        if (input == null) {
            return null;
        }
        List<Date> result = new LinkedList<Date>();
        for (String str : input) {
            try {
                result.add(DisplayFormat.dateTimeFormat.parse(str));
            } catch (ParseException e) {
                logger.logException("Error parsing " + str + " to date.", e);
            }
        }
        return result;
    }

    public static String formatDateTime(Date date) {
        return DisplayFormat.dateTimeFormat.format(date);
    }

    public static String formatDate(Date date) {
        return DisplayFormat.dateFormat.format(date);
    }

    public static String formatDistance(float distance, int unit) {
        // The menu_milesPh id gives statute miles and the menu_kph id nautical miles; any other id
        // is metric.
        if (unit == R.id.menu_milesPh) {
            return oneDecimalFormat.format(metersToMiles(distance)) + " mi";
        }
        else if (unit == R.id.menu_kph) {
            return oneDecimalFormat.format(metersToNauticalMiles(distance)) + " nm";
        }
        else {
            // Only distances strictly above 1000 m switch to kilometres: 1500 gives 1.5 km, while
            // exactly 1000 gives 1000 m.
            if (distance > 1000f) {
                return oneDecimalFormat.format(distance / 1000f) + " km";
            }
            else {
                return integerFormat.format(distance) + " m";
            }
        }
    }

    public static String formatInteger(double value) {
        // DecimalFormat rounds half-even by default, so 2.5 gives 2 and 3.5 gives 4.
        return integerFormat.format(value);    }

    public static String formatCoordinate(double coord, DisplayFormat.CoordinateAxis axis) {
        // Decimal output keeps the sign and adds no hemisphere letter, e.g. -3.5 gives -3.500000.
        if (DisplayFormat.coordinateFormat == DisplayFormat.CoordinateFormat.DECIMAL) {
            return DisplayFormat.sixDecimalFormat.format(coord);
        }
        double absolute = Math.abs(coord);
        int degree = (int) Math.floor(absolute);
        String degreeStr = String.valueOf(degree);
        // Longitude degrees are padded to three digits (5 gives 005); latitude degrees are left as
        // they are.
        if (axis == DisplayFormat.CoordinateAxis.LNG) {
            // Padding for longitude axis
            if (degree < 10) {
                degreeStr = "00" + degreeStr;
            }
            else if (degree < 100) {
                degreeStr = "0" + degreeStr;
            }
        }
        double rest = absolute - (double) degree;
        if (DisplayFormat.coordinateFormat == DisplayFormat.CoordinateFormat.MIXED) {
            // Example: 52.51 gives rest 0.51, so 30.6 minutes and the result 52°30.6000 N.
            return degreeStr + "°" + minutesFormat.format(rest * 60) + " " + axis.hemisphereLetter(coord);
        }
        else {
            // Example: 52.51 gives rest 0.51, which is 30.6 minutes, so minutes = 30. restSeconds
            // = 0.01, which is 36 s. The result is "52°30'36" N".
            // The seconds are rounded first, so 59.5 s carries into the minutes.
            long totalSeconds = Math.round(rest * 3600);
            int minutes = (int) (totalSeconds / 60);
            double restSeconds = (totalSeconds % 60) / 3600.0;
            return degreeStr + "°" + twoDigitFormat.format(minutes) + "'" + twoDigitFormat.format(restSeconds * 3600) +
                    "\" " + axis.hemisphereLetter(coord);
        }
    }

    /**
     * Input is in metres per second; the menu_kmh, menu_milesPh and menu_kph ids convert it, and
     * any other id, such as menu_ms, returns it unchanged.
     */
    private static  double convertSpeed(double value, int unit) {
        switch (unit) {
            case R.id.menu_kmh: {
                value = msToKmh(value);
                break;
            }
            case R.id.menu_milesPh: {
                value = msToMph(value);
                break;
            }
            case R.id.menu_kph: {
                value = msToKnots(value);
            }
        }
        return value;
    }

    public static String formatSpeed(double value, int unit) {
        value = convertSpeed(value, unit);
        // Values that would round to zero are set to exactly zero so DecimalFormat does not print
        // -0.0 for, say, -0.03.
        if (Math.abs(value) < 0.05d) {
            value = 0d;
        }
        return oneDecimalFormat.format(value);
    }

    public static String formatAbsSpeed(double value, int unit) {
        value = convertSpeed(value, unit);
        return oneDecimalFormat.format(Math.abs(value));
    }

    /**
     * The unit id serves both the conversion and the unit label.
     */
    public static String formatSpeedWithUnit(double value, int unit) {
        return formatAbsSpeed(value, unit) + " " + DisplayFormat.speedUnit(unit);
    }

    public static String formatTemperature(float kelvin) {
        // Input is kelvin and both scales are shown, e.g. 293.15 K gives 68.0 °F and 20.0 °C
        // separated by two spaces.
        double celsius = kelvin - 273.15D;
        double fahrenheit = 32 + celsius * 9 / 5;
        String s = DisplayFormat.oneDecimalFormat.format(fahrenheit) + " °F";
        s += "  ";
        s += DisplayFormat.oneDecimalFormat.format(celsius) + " °C";
        return s;
    }

    public static String formatTime(Date date) {
        return DisplayFormat.longTimeFormat.format(date);
    }

    public static String formatShortTime(Date date) {
        return DisplayFormat.shortTimeFormat.format(date);
    }

    public static String formatBeaufort(float speed) {
        // Speed is in metres per second; the text starts with the knots reading, and the Beaufort
        // number is the index of the first limit not below the speed.
        String s = formatSpeedWithUnit(speed, R.id.menu_kph);
        float[] limits = {0.2f, 1.5f, 3.3f, 5.4f, 7.9f, 10.7f, 13.8f, 17.1f, 20.7f, 24.4f, 28.4f, 32.6F, Float.MAX_VALUE};
        for (int i = 0; i < limits.length; i++) {
            // Example: 6.0 m/s passes the limits up to 5.4 and stops at 7.9, index 4, so 4 Bft;
            // Float.MAX_VALUE caps the scale at 12, and NaN stops at index 0 because no comparison
            // with it is true.
            if (!(limits[i] < speed)) {
                s += "  " + i + " Bft";
                break;
            }
        }
        return s;
    }

    public static String speedUnit(int unit) {
        String ret = "";
        switch (unit) {
            case R.id.menu_kmh: {
                ret += "km/h";
                break;
            }
            case R.id.menu_kph: {
                // Locale.GERMAN.toString() is de, so a German device shows kn and any other
                // language kts; an unknown id yields an empty string.
                ret += Locale.GERMAN.toString().equals(Locale.getDefault().getLanguage()) ? "kn" : "kts";
                break;
            }
            case R.id.menu_milesPh: {
                ret += "mph";
                break;
            }
            case R.id.menu_ms: {
                ret += "m/s";
                break;
            }
        }
        return ret;
    }

    @SuppressLint("SimpleDateFormat")
    private static DateFormat getIsoFormat() {
        // Built on first use. The 'Z' is printed as literal text, so the time is written in UTC.
        if (isoFormatCache == null) {
            isoFormatCache = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            isoFormatCache.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return isoFormatCache;
    }

    public static String sanitize(String value) {
        if (value != null) {
            // Line breaks, tabs and form feeds become spaces, then double quotes, apostrophes,
            // commas and semicolons are removed and the ends trimmed, e.g. a,b followed by a
            // newline and "c" becomes ab c; null gives an empty string.
            return value.replaceAll("[\\n\\t\\r\\f]", " ").replaceAll("[\"',;\\t]", "").trim();
        }
        else {
            return "";
        }
    }

    public static Set<String> formatDates(List<Date> values) {
        // Inverse of parseDates with the same pattern; null gives null, times are cut to whole
        // seconds, and equal strings collapse in the set, whose order is not kept.
        if (values == null) {
            return null;
        }
        Set<String> strValues = new HashSet<String>();
        for (Date value : values) {
            strValues.add(DisplayFormat.dateTimeFormat.format(value));
        }
        return strValues;
    }

    public static String formatIsoDateTime(Date date) {
        return getIsoFormat().format(date);
    }

    // Conversion factors

    public static double metersToMiles(double d) {
        // A statute mile is 1609.344 m; the nautical mile below is 1852 m.
        return d / 1609.344;
    }

    public static double metersToNauticalMiles(double d) {
        return d / 1852.0;
    }

    public static double msToKmh(double d) {
        return d * 3.6;
    }

    public static double msToKnots(double d) {
        // One knot is 1852 m per hour, so the factor is 3600 / 1852, about 1.9438445.
        return d * 1.9438445;
    }

    public static double msToMph(double d) {
        return d * 2.23694;
    }

    public enum CoordinateFormat {
        DECIMAL(R.id.menu_location_format_decimal), MIXED(R.id.menu_location_format_mixed),
        TEXT(R.id.menu_location_format_minutes);

        public final int menuId;

        CoordinateFormat(int menuId) {
            this.menuId = menuId;
        }

        public static CoordinateFormat fromMenuId(int id) {
            // An id that matches no constant returns the current global setting instead of null.
            for (CoordinateFormat c: values()) {
                if (c.menuId == id) {
                    return c;
                }
            }
            return DisplayFormat.coordinateFormat;
        }
    }

    public enum CoordinateAxis {
        LAT("NS"), LNG("EW");

        final char[] hemispheres;

        CoordinateAxis(String hemispheres) {
            this.hemispheres = hemispheres.toCharArray();
        }

        public char hemisphereLetter(double d) {
            // Zero and -0.0 both count as non-negative, so they get N or E.
            if (d >= 0) {
                return  hemispheres[0];
            }
            else {
                return hemispheres[1];
            }
        }
    }
}
