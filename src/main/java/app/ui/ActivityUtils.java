/*
 * Static helpers used by the app's screens: the soft keyboard is hidden or shown through the input
 * method system service, and the help screen is opened on a page picked from the calling
 * activity's runtime type.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.meltefen.boatspeed.anchor.AnchorAlertActivity;
import de.meltefen.boatspeed.navigation.NavigationActivity;
import de.meltefen.boatspeed.other.HelpActivity;
import de.meltefen.boatspeed.other.RegattaActivity;
import de.meltefen.boatspeed.speed.SpeedActivity;
import de.meltefen.boatspeed.tracking.MapsActivity;

public abstract class ActivityUtils {

    private static final Logger logger = new Logger(ActivityUtils.class);

    /**
     * @param activity The parent activity
     * @param view A view of the window the keyboard is hidden from
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showHelp(BoatSpeedActivity activity) {
        String helpPage = "index.html";
        // The first matching type wins, which matters only if one listed class extends another;
        // any other activity gets index.html, e.g. a SpeedActivity opens sailing.html.
        if (activity instanceof NavigationActivity) {
            helpPage = "navigation.html";
        }
        else if (activity instanceof SpeedActivity) {
            helpPage = "sailing.html";
        }
        else if (activity instanceof MapsActivity) {
            helpPage = "tracks.html";
        }
        else if (activity instanceof RegattaActivity) {
            helpPage = "regatta.html";
        }
        else if (activity instanceof AnchorAlertActivity) {
            helpPage = "anchor_alert.html";
        }
        Intent i = new Intent(activity, HelpActivity.class);
        // The page name travels as a string extra under the key HELP_PAGE, so this key and the one
        // HelpActivity reads have to stay in step.
        i.putExtra("HELP_PAGE", helpPage);
        activity.startActivity(i);
    }

    /**
     * @param activity The parent activity
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example by
        // hideKeyboard; no view or window token is needed here.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
