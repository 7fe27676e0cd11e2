package app.ui;

import android.content.SharedPreferences;
import android.util.Log;

import de.meltefen.boatspeed.R;

/**
 * Helper class for global settings.
 */
public class WindSettings {

    private BoatSpeedActivity activity = null;

    public WindSettings(BoatSpeedActivity activity) {
        // Applies the saved format to the static DisplayFormat.coordinateFormat right away, which
        // affects every user of DisplayFormat in the process.
        this.activity = activity;
        applyLocationFormat(getLocationFormat());
    }

    private void applyLocationFormat(int locType) {
        DisplayFormat.coordinateFormat = DisplayFormat.CoordinateFormat.fromMenuId(locType);
    }

    public int getBaseMap() {
        // The base map, speed unit and location format are stored as resource ids. Those values
        // can change between builds, so saved values may then match no view.
        return activity.getAppPreferences().getInt("SETTING_BASE_MAP", R.id.base_map_openstreemap);
    }

    public int getLocationFormat() {
        return activity.getAppPreferences().getInt("SETTING_LOCATION_FORMAT", R.id.menu_location_format_mixed);
    }

    public int getSpeedUnit() {
        return activity.getAppPreferences().getInt("SETTING_SPEED_UNIT", R.id.menu_kph);
    }

    public int getWindDirection() {
        return activity.getAppPreferences().getInt("SETTING_WIND_DIRECTION", 0);
    }

    public boolean isFullscreen() {
        return activity.getAppPreferences().getBoolean("SETTING_FULLSCREEN", false);
    }

    public void setWindDirection(int direction) {
        activity.getAppPreferences().edit().putInt("SETTING_WIND_DIRECTION", direction).apply();
    }

    /**
     * apply() writes asynchronously. The location format is applied in memory immediately, while
     * the other values take effect only when read again, for example after restartActivity.
     */
    public void saveSettings(int baseMap, int newUnit, int newLocFormat, boolean newFullscreen, boolean newLocIsEng) {
        SharedPreferences.Editor editor = activity.getAppPreferences().edit();
        editor.putInt("SETTING_BASE_MAP", baseMap);

        editor.putInt("SETTING_SPEED_UNIT", newUnit);
        editor.putInt("SETTING_LOCATION_FORMAT", newLocFormat);
        editor.putBoolean("SETTING_FULLSCREEN", newFullscreen);
        editor.putBoolean("SETTING_USE_ENGLISH", newLocIsEng);
        editor.apply();

        applyLocationFormat(newLocFormat);
    }

    public boolean isEnglishLanguage() {
        return activity.getAppPreferences().getBoolean("SETTING_USE_ENGLISH", false);
    }

    /**
     * Get the homepage URL.
     *
     * @return homepage URL.
     */
    public static String getHomepageUrl() {
        return "https://homepage.example";
    }

    /**
     * Debug logging is on when the log tag "BoatSpeed" is loggable at DEBUG level
     * (adb shell setprop log.tag.BoatSpeed DEBUG).
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable("BoatSpeed", Log.DEBUG);
    }

    /**
     * Zoom buttons help where pinching is awkward, as on an emulator while debugging.
     */
    public static boolean showZoomButtons() {
        return isDebugEnabled();
    }

    /**
     * Check if this is the full version (activated)
     *
     * @return true if full version.
     */
    public static boolean isFullVersion() {
        return false;
    }
}
