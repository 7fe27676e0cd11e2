/*
 * Shows a 0 to 359 degree picker preset to the stored wind direction, and saves the picked value
 * through the activity's WindSettings.
 */
package app.wind;

import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import app.ui.BoatSpeedActivity;
import de.meltefen.boatspeed.R;

/**
 * Lets the user choose the wind direction in degrees, which VMG is computed against.
 */
public class WindDialog {

    public static void show(final BoatSpeedActivity activity) {
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(0);
        picker.setMaxValue(359);
        // windSettings is assigned in BoatSpeedActivity.onCreate, so the activity must have been
        // created before this is shown.
        picker.setValue(activity.windSettings.getWindDirection());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wind_direction)
                .setView(picker)
                .setPositiveButton(R.string.ok, (dialog, which) -> activity.windSettings.setWindDirection(picker.getValue()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
