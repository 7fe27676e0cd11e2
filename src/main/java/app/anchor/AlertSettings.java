/*
 * Keeps the anchor alert settings in the app's default SharedPreferences: an anchor distance, a
 * ringtone URI, and flags for a running alert service and a test alert. getInstance creates one
 * shared object that keeps the first Context it receives. getRingtone builds the Ringtone once and
 * caches it. setRingtoneUri and a URI parse failure clear that cache, so the next call rebuilds it
 * from the stored value.
 */
package app.anchor;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import app.ui.Logger;

public class AlertSettings {

    private Logger logger = new Logger(AlertSettings.class);
    private static AlertSettings instance = null;
    private Context context;
    private Ringtone ringtone = null;

    private AlertSettings(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context and return the first object.
     */
    public static AlertSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AlertSettings(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getAnchorDistance() {
        // Defaults to 20 until a value is stored.
        return prefs().getInt("SETTING_ANCHOR_DISTANCE", 20);
    }

    public Ringtone getRingtone() {
        // The cached tone is reused until the field is reset to null.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, getRingtoneUri());
            if (ringtone == null) {
                // A stored tone that can't be opened gives way to the default alarm sound.
                ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            }
            // setLooping exists only from API level 28, so older versions skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ringtone.setLooping(false);
        }
        return ringtone;
    }

    /**
     * Falls back to the default alarm URI when no string is stored or parsing throws.
     */
    public Uri getRingtoneUri() {
        Uri uri = null;
        String uristr = prefs().getString("SETTING_RINGTONE_URI", null);
        if (uristr != null) {
            try {
                uri = Uri.parse(uristr);
            } catch (Exception e) {
                logger.logException("Error getting uri for " + uristr, e);
                // A string that fails to parse is removed and the cached tone is dropped, so later
                // reads go straight to the default.
                prefs().edit().remove("SETTING_RINGTONE_URI").apply();
                ringtone = null;
            }
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        return uri;
    }

    public boolean isAlertServiceRunning() {
        return prefs().getBoolean("SETTING_ANCHOR_ALERT_SERVICE_RUNNING", false);
    }

    public boolean isTestAlert() {
        return prefs().getBoolean("SETTING_ANCHOR_ALERT_TEST_ALERT", false);
    }

    public void setRingtoneUri(String uri) {
        prefs().edit().putString("SETTING_RINGTONE_URI", uri).apply();
        // The next getRingtone then builds the tone from the new URI.
        ringtone = null;
    }

    public void setAlertServiceRunning(final boolean alertServiceRunning) {
        prefs().edit().putBoolean("SETTING_ANCHOR_ALERT_SERVICE_RUNNING", alertServiceRunning).apply();
    }

    public void setTestAlert(boolean testAlert) {
        prefs().edit().putBoolean("SETTING_ANCHOR_ALERT_TEST_ALERT", testAlert).apply();
    }
}
