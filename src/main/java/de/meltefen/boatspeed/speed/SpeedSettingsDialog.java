/*
 * Builds and shows the speed settings dialog: it inflates a layout, fills five check boxes and two
 * seek bars from the activity's SpeedSettings, and tints text and icon with the theme's foreground
 * color. Each seek bar position is a SpeechInterval ordinal, and its listener rewrites the label
 * above it through formatIntervalLabel as the thumb moves. Nothing is saved until OK, which hands
 * every box state and both raw seek bar positions to saveSettings and then restarts the activity;
 * Cancel drops all changes.
 */
package de.meltefen.boatspeed.speed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import de.meltefen.boatspeed.R;

public class SpeedSettingsDialog {

    /**
     * Label is the string for id, a space, then a phrase for the interval. Second and minute
     * counts come from getIntervalMillis with integer division, so if it returns 30000 the label
     * gets "30", and 120000 / 1000 / 60 gives "2". A value without a case here leaves only the
     * prefix and trailing space.
     */
    private static String formatIntervalLabel(final SpeedActivity activity, final int id, final SpeedSettings.SpeechInterval value) {
        String result = activity.getString(id) + " ";
        switch (value) {
            case NONE:
                result += activity.getString(R.string.off_small);
                break;
            case MIN_1:
                result += activity.getString(R.string.each_minute);
                break;
            case SEC_10:
            case SEC_30:
                result += activity.getString(R.string.each_seconds, "" + value.getIntervalMillis() / 1000);
                break;
            case MIN_2:
            case MIN_5:
            case MIN_15:
                result += activity.getString(R.string.each_minutes, "" + value.getIntervalMillis() / 1000 / 60);
                break;
        }
        return result;
    }

    public static void showSpeedSettings(final SpeedActivity activity) {
        final SpeedSettings settings = activity.settings;
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_speed, null);
        final int textColor = SpeedTheme.getForegroundColor(activity);

        final CheckBox showBearing = dialogView.findViewById(R.id.speed_bearing);
        showBearing.setChecked(settings.isShowBearing());
        showBearing.setTextColor(textColor);

        final CheckBox showVmg = dialogView.findViewById(R.id.speed_vmg);
        showVmg.setChecked(settings.isShowVmg());
        showVmg.setTextColor(textColor);

        final CheckBox showTopSpeed = dialogView.findViewById(R.id.speed_topspeed);
        showTopSpeed.setChecked(settings.isShowTopSpeed());
        showTopSpeed.setTextColor(textColor);

        final CheckBox showHeeling = dialogView.findViewById(R.id.speed_heeling);
        showHeeling.setChecked(settings.isShowHeeling());
        showHeeling.setTextColor(textColor);

        final TextView speekSpeedTV = dialogView.findViewById(R.id.speek_speek);
        speekSpeedTV.setTextColor(textColor);
        speekSpeedTV.setText(formatIntervalLabel(activity, R.string.speek_speed, settings.getSpeedSpeech()));

        final SeekBar speekSpeed = dialogView.findViewById(R.id.seekBar_speek_speed);
        // Max is the value count minus one so that progress covers every ordinal; with seven
        // values, for example, progress runs from 0 to 6.
        speekSpeed.setMax(SpeedSettings.SpeechInterval.values().length - 1);
        // Position is the ordinal, so the meaning of a stored index follows the enum's declaration
        // order.
        speekSpeed.setProgress(settings.getSpeedSpeech().ordinal());
        speekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only the label changes while dragging; fromUser is ignored, so programmatic
                // changes relabel too.
                speekSpeedTV.setText(formatIntervalLabel(activity, R.string.speek_speed, SpeedSettings.SpeechInterval.fromIndex(progress)));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        final TextView speekHeadingTV = dialogView.findViewById(R.id.speek_heading);
        speekHeadingTV.setTextColor(textColor);
        speekHeadingTV.setText(formatIntervalLabel(activity, R.string.speek_heading, settings.getHeadingSpeech()));
        final SeekBar speekHeading = dialogView.findViewById(R.id.seekBar_speek_heading);
        // Same ordinal scheme as the speed seek bar above.
        speekHeading.setMax(SpeedSettings.SpeechInterval.values().length - 1);
        speekHeading.setProgress(settings.getHeadingSpeech().ordinal());
        speekHeading.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                speekHeadingTV.setText(formatIntervalLabel(activity, R.string.speek_heading, SpeedSettings.SpeechInterval.fromIndex(progress)));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        final CheckBox nightMode = dialogView.findViewById(R.id.menu_nightmode);
        nightMode.setChecked(settings.isNightMode());
        nightMode.setTextColor(textColor);

        // Tinted with the same color as the text so the icon matches it in either theme.
        final Drawable icon = activity.getResources().getDrawable(R.drawable.ic_explore_white_24dp);
        icon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(R.string.speed_settings)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Positions go in as raw ints, not enum values. The argument order
                        // (bearing, heeling, vmg, top speed, night mode) differs from the order
                        // the boxes are built, so it must follow saveSettings' parameters.
                        settings.saveSettings(showBearing.isChecked(), showHeeling.isChecked(), showVmg.isChecked(), showTopSpeed.isChecked(), nightMode.isChecked(), speekSpeed.getProgress(), speekHeading.getProgress());
                        // Restart rebuilds the screen so the new settings, including night mode,
                        // take effect.
                        activity.restartActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


}
