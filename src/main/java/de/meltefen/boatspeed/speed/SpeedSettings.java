package de.meltefen.boatspeed.speed;

import android.content.SharedPreferences;

import app.ui.BoatSpeedActivity;

/**
 * Reads speed activity settings from the preferences and delivers the real values.
 */
public class SpeedSettings {
    private BoatSpeedActivity activity = null;
    public SpeedSettings(BoatSpeedActivity act) {
        activity = act;
    }

    /**
     * Interval for speaking the heading.
     */
    public SpeechInterval getHeadingSpeech() {
        // The preference keys must stay spelled as written, or stored settings are lost. Default 0
        // is NONE, so speech is off.
        return SpeechInterval.fromIndex(activity.getAppPreferences().getInt("SETTING_SPEACH_HEADING", 0));
    }

    /**
     * Interval for speaking the speed.
     */
    public SpeechInterval getSpeedSpeech() {
        return SpeechInterval.fromIndex(activity.getAppPreferences().getInt("SETTING_SPEACH_SPEED", 0));
    }

    /**
     * Is night mode enabled?
     */
    public boolean isNightMode() {
        // Defaults to off.
        return activity.getAppPreferences().getBoolean("SETTING_NIGHT_MODE", false);
    }

    /**
     * Show the bearing of the boat.
     */
    public boolean isShowBearing() {
        // Bearing and top speed default to shown. Heeling and VMG default to hidden.
        return activity.getAppPreferences().getBoolean("SETTING_SHOW_BEARING", true);
    }

    /**
     * Show heeling of the boat.
     */
    public boolean isShowHeeling() {
        return activity.getAppPreferences().getBoolean("SETTING_SHOW_HEELING", false);
    }

    /**
     * Show max speed bar in background of speedometer?
     *
     * @return True for showing the max speed bar.
     */
    public boolean isShowTopSpeed() {
        return activity.getAppPreferences().getBoolean("SETTING_SHOW_TOPSPEED", true);
    }

    /**
     * Show VMG speed?
     *
     * @return True for showing the VMG view.
     */
    public boolean isShowVmg() {
        return activity.getAppPreferences().getBoolean("SETTING_SHOW_VMG", false);
    }

    public void saveSettings(boolean showBearing, boolean showHeeling, boolean showVmg,
                             boolean showTopSpeed, boolean nightMode, int speedSpeechId, int headingSpeechId) {
        SharedPreferences.Editor editor = activity.getAppPreferences().edit();
        editor.putBoolean("SETTING_SHOW_BEARING", showBearing);
        editor.putBoolean("SETTING_SHOW_HEELING", showHeeling);
        editor.putBoolean("SETTING_SHOW_VMG", showVmg);
        editor.putBoolean("SETTING_SHOW_TOPSPEED", showTopSpeed);
        editor.putBoolean("SETTING_NIGHT_MODE", nightMode);
        // Ids pass through fromIndex first, so invalid ids are stored as NONE's ordinal 0.
        editor.putInt("SETTING_SPEACH_SPEED", SpeechInterval.fromIndex(speedSpeechId).ordinal());
        editor.putInt("SETTING_SPEACH_HEADING", SpeechInterval.fromIndex(headingSpeechId).ordinal());
        // apply writes asynchronously, unlike the synchronous commit in HeelingSensor.
        editor.apply();
    }

    /**
     * Intervals for speech output.
     */
    public enum SpeechInterval {
        /**
         * The constant order is the stored index, so reordering or inserting constants changes
         * what saved settings mean. Long.MAX_VALUE means never.
         */
        NONE(Long.MAX_VALUE),
        SEC_10(10000),
        SEC_30(30000),
        MIN_1(60000),
        MIN_2(120000),
        MIN_5(300000),
        MIN_15(900000);

        private long intervalMillis = 0;

        SpeechInterval(long intervalInMillis) {
            this.intervalMillis = intervalInMillis;
        }

        /**
         * Converts an index into a valid speech interval.
         */
        public static SpeechInterval fromIndex(int index) {
            // Negative or too large indexes give NONE.
            if (index >= 0 && index < SpeechInterval.values().length) {
                return SpeechInterval.values()[index];
            }
            return NONE;
        }

        public long getIntervalMillis() {
            return intervalMillis;
        }
    }
}
