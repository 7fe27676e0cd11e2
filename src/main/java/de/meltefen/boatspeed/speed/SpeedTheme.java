package de.meltefen.boatspeed.speed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import app.ui.Logger;
import app.ui.BoatSpeedActivity;

import de.meltefen.boatspeed.R;

/**
 * Theme colors and night mode check.
 */
public abstract class SpeedTheme {

    private static int nightBackgroundColor = Color.rgb(100, 0, 0);

    /**
     * Returns red or dark red depending on night mode.
     *
     * @param activity Activity to use
     * @return Theme color
     */
    public static int getAlertColor(BoatSpeedActivity activity) {
        if (isNightMode(activity)) {
            return activity.getResources().getColor(R.color.darkred);
        }
        return activity.getResources().getColor(R.color.red);
    }

    /**
     * Returns the background color for heeling.
     */
    public static int getHeelingColor(Context context) {
        // A red foreground marks the night theme, which gets a dark red background.
        if (Color.RED == getForegroundColor(context)) {
            return nightBackgroundColor;
        }
        return Color.GRAY;
    }

    /**
     * Return the foreground color of this theme.
     *
     * @param context Context with theme.
     */
    public static int getForegroundColor(Context context) {
        int colorForeground = Color.WHITE;
        // If reading the theme throws, the color falls back to white.
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.colorForeground, typedValue, true);
            colorForeground = typedValue.data;
        } catch (Exception e) {
            new Logger(SpeedTheme.class).logException("Error getting foregroundColor from theme", e);
        }
        return colorForeground;
    }

    /**
     * Resolves a color attribute of the context's theme, white if the theme has none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return typedValue.data;
        }
        return Color.WHITE;
    }

    /**
     * Shortcut for check activity and setting.
     *
     * @param activity Activity instance to test.
     * @return True if night mode is enabled.
     */
    public static boolean isNightMode(BoatSpeedActivity activity) {
        // Only the exact SpeedActivity class reads the setting. Every other activity, including
        // subclasses, gets false.
        if (activity.getClass().equals(SpeedActivity.class)) {
            return ((SpeedActivity) activity).settings.isNightMode();
        }
        return false;
    }
}
