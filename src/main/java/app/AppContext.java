/*
 * Shared base of the app's screens: typed save helpers over the default SharedPreferences,
 * resource lookup, a per-class logger, analytics, and a helper that opens the licence screen.
 * Subclasses ask isBuyVersionVisible whether to offer the buy entry.
 */
package app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import analytics.Analytics;
import app.ui.Logger;
import app.ui.WindSettings;
import de.meltefen.boatspeed.billing.CommerceActivity;

/**
 * Base of all app screens: the one settings store, string resources, logging, analytics and the
 * entry to the licence screen.
 */
public abstract class AppContext extends AppCompatActivity {

    /**
     * The logger is created with getClass, so entries name the concrete screen rather than
     * AppContext.
     */
    protected final Logger AppLog = new Logger(getClass());
    protected final Analytics analytics = new Analytics();
    protected final PurchaseHelper purchaseHelper = new PurchaseHelper();

    /**
     * The default shared preferences, which AlertSettings, TrackingManager, HeelingSensor and
     * SplashActivity read as well.
     */
    public SharedPreferences getAppPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void saveSetting(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call already sees the new value.
        getAppPreferences().edit().putString(key, value).apply();
    }

    public void saveSetting(String key, int value) {
        getAppPreferences().edit().putInt(key, value).apply();
    }

    public void saveSetting(String key, boolean value) {
        getAppPreferences().edit().putBoolean(key, value).apply();
    }

    public String getResourceString(int id) {
        return getResources().getString(id);
    }

    /**
     * The buy entry is offered as long as the licence check says this is not the full version.
     */
    protected boolean isBuyVersionVisible() {
        return !WindSettings.isFullVersion();
    }

    /**
     * Inner and non-static, so it always starts the licence screen from its enclosing activity.
     */
    public class PurchaseHelper {
        /** Opens the licence screen. */
        public void buyFullVersion() {
            startActivity(new Intent(AppContext.this, CommerceActivity.class));
        }
    }
}
