/*
 * Builds the settings dialog from a layout, checks its controls from the stored WindSettings
 * values, and on OK reads them back, saves them and restarts the activity so they take effect.
 * Stored choices are view ids of radio buttons, so the same int selects a button when the dialog
 * opens and comes back from the group's checked id when it is saved. Error dialogs can be
 * requested from any thread through showErrorOnUiThread.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.meltefen.boatspeed.R;

import java.util.Locale;

/**
 * Dialog for settings.
 */
public class SettingsDialog {

    /**
     * Only language codes are compared, so every English region counts as English.
     */
    private static boolean isEnglishLocale() {
        Locale english = Locale.ENGLISH;
        Locale defaultLocale = Locale.getDefault();
        return english.getLanguage().equals(defaultLocale.getLanguage());
    }

    /**
     * A stored id naming no view gives null, and one naming a non-radio view throws a cast
     * exception that is caught and also gives null; callers then fall back to a default button.
     */
    private static RadioButton findRadioButton(View view, int resId) {
        RadioButton r;
        try {
            r = (RadioButton) view.findViewById(resId);
        } catch (Exception ex) {
            r = null;
        }
        return r;
    }

    private static void showErrorDialog(Activity a, String text) {
        new AlertDialog.Builder(a)
                .setIcon(android.R.drawable.stat_notify_error)
                .setTitle(R.string.error)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null).show();
    }

    public static void showSettingsDialog(BoatSpeedActivity activity) {
        final WindSettings settings = activity.windSettings;
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_settings, null);

        // Each group falls back to a fixed default button when the stored id is not in this
        // layout, so a button is checked before the dialog shows.
        RadioButton baseMap = findRadioButton(view, settings.getBaseMap());
        if (baseMap == null) {
            baseMap = view.findViewById(R.id.base_map_openstreemap);
        }
        baseMap.setChecked(true);

        RadioButton unit = findRadioButton(view, settings.getSpeedUnit());
        if (unit == null) {
            unit = view.findViewById(R.id.menu_kph);
        }
        unit.setChecked(true);

        RadioButton locationFormat = findRadioButton(view, settings.getLocationFormat());
        if (locationFormat == null) {
            locationFormat = view.findViewById(R.id.menu_location_format_mixed);
        }
        locationFormat.setChecked(true);
        unit.setChecked(true);
        final CheckBox fullscreen = view.findViewById(R.id.menu_fullscreen);
        fullscreen.setChecked(settings.isFullscreen());

        final CheckBox myLocationIsEnglish = view.findViewById(R.id.menu_my_locale);
        myLocationIsEnglish.setChecked(settings.isEnglishLanguage());

        // hide locale language settings menu if the locale language is English
        if (isEnglishLocale()) {
            // Unchecking before hiding means OK saves false for the English option on an English
            // locale, whatever was stored.
            myLocationIsEnglish.setChecked(false);
            ((View) myLocationIsEnglish.getParent()).setVisibility(View.GONE);
        }

        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.outline_build_white_24dp)
                .setTitle(R.string.settings)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // These ids are the same ints the getters return, so the next
                                // opening checks the same buttons.
                                int newMap = ((RadioGroup) view.findViewById(R.id.group_base_map)).
                                        getCheckedRadioButtonId();
                                int newUnit = ((RadioGroup) view.findViewById(R.id.group_speed_unit)).
                                        getCheckedRadioButtonId();
                                int newLocFormat = ((RadioGroup) view.findViewById(R.id.group_location_format)).
                                        getCheckedRadioButtonId();

                                boolean newFullscreen = fullscreen.isChecked();
                                boolean newLocIsEng = myLocationIsEnglish.isChecked();

                                // Saving comes before the restart so the recreated activity reads
                                // the new values.
                                settings.saveSettings(newMap, newUnit, newLocFormat, newFullscreen, newLocIsEng);
                                // reload activity to apply new settings
                                activity.restartActivity();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Dialogs must be built on the UI thread, so the call is posted there and returns at once.
     */
    public static void showErrorOnUiThread(final Activity a, final String text) {

        a.runOnUiThread(() -> showErrorDialog(a, text));
    }
}
