/*
 * Shows a calendar dialog for picking the days whose tracks the map shows. onStart reads the
 * tracked dates and day keys from the track database, sets the calendar range from them and allows
 * only days that have a matching day key. When multiple selection is on, it also preselects the
 * dates the maps activity already holds. OK passes the picked dates back through selectDates, and
 * the neutral button clears highlighting. onCreateDialog must run first, since it sets the
 * activity and calendar view that onStart uses.
 */
package de.meltefen.boatspeed.tracking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.squareup.timessquare.CalendarPickerView;

import de.meltefen.boatspeed.R;
import app.ui.Logger;

import java.util.Date;
import java.util.List;

public class CalendarDialogFragment extends DialogFragment {

    private View dialogView = null;
    private CalendarPickerView calendarView = null;
    private MapsActivity mapsActivity = null;
    /**
     * Day keys of days that have tracks, reloaded in every onStart; the selectable filter below
     * tests membership in this list.
     */
    private List<String> validDates = null;

    private final Logger logger = new Logger(this.getClass());

    private TrackDatabase getTrackDatabase() {
        return TrackDatabase.Holder.getInstance(requireContext());
    }

    /**
     * Called from onStart, not while building, because the AlertDialog buttons exist only once the
     * dialog is shown. Replacing the button's own click listener bypasses the dialog's default
     * handler, so Clear all keeps the dialog open.
     */
    private void setupClearButton() {
        Button clearButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                calendarView.clearHighlightedDates();
            }
        });
        clearButton.setText(R.string.clear_all);
    }

    private void showInvalidDate(Date date) {
        Toast.makeText(requireContext(), R.string.invalid_date_selected, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackDatabase database = getTrackDatabase();
        List<Date> dates = database.getTrackingDates();
        validDates = database.getTrackingDays();
        Date lastDate;
        Date firstDate;
        // The range ends one day after the first listed date and starts one second before the last
        // one; for dates listed as day 5 then day 1 that spans the end of day 0 to the start of
        // day 6. When lastDate comes out later, firstDate is moved onto it.
        if (dates.size() > 0) {
            firstDate = new Date(dates.get(0).getTime() + DateUtils.DAY_IN_MILLIS);
            lastDate = new Date(dates.get(dates.size() - 1).getTime() - 1000);
            if (lastDate.after(firstDate)) {
                firstDate = lastDate;
            }
        } else {
            // With no tracks, the calendar spans one day either side of now.
            long now = System.currentTimeMillis();
            firstDate = new Date(now + (1000 * 3600 * 24L));
            lastDate = new Date(now - (1000 * 3600 * 24L));
        }
        // lastDate is passed as the lower bound and firstDate as the upper bound of the calendar.
        CalendarPickerView.FluentInitializer config = calendarView.init(lastDate, firstDate);
        // Multiple selection mode and highlighting apply only with more than one tracked date; a
        // single date keeps the picker's default mode.
        if (dates.size() > 1) {
            config.inMode(CalendarPickerView.SelectionMode.MULTIPLE);
            calendarView.highlightDates(dates);
        }
        calendarView.setOnInvalidDateSelectedListener(date -> showInvalidDate(date));
        calendarView.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {

            @Override
            public boolean isDateSelectable(Date date) {
                // A day is selectable only if its day key, built from the date's time, appears in
                // validDates.
                String key = TrackDatabase.DateKeys.dayKey(date.getTime());
                return validDates.contains(key);
            }
        });
        List<Date> selected = mapsActivity.getSelectedDates();
        if (selected != null && selected.size() > 0) {
            calendarView.scrollToDate(selected.get(0));
        } else {
            calendarView.scrollToDate(firstDate);
        }
        // Preselects the activity's dates only in multiple selection mode; otherwise only the
        // scroll position reflects them.
        if (TrackingManager.getInstance(mapsActivity).isMultipleSelection()) {
            if (selected != null && selected.size() > 0) {
                for (Date date : selected) {
                    if (date != null) {
                        try {
                            calendarView.selectDate(date);
                        } catch (Exception e) {
                            logger.logException("Selected Date outside calendar range: " + date, e);
                        }
                    }
                }
                calendarView.scrollToDate(selected.get(0));
            }
        }
        try {
            setupClearButton();
        } catch (Exception e) {
            logger.logException(e, e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mapsActivity = (MapsActivity) getActivity();
        // Without an attached activity no dialog is built.
        if (mapsActivity == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mapsActivity);
        dialogView = mapsActivity.getLayoutInflater().inflate(R.layout.dialog_calendar, null);
        calendarView = dialogView.findViewById(R.id.calendarView);

        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mapsActivity.selectDates(calendarView.getSelectedDates());
                    }
                })
                .setNeutralButton(R.string.clear_all, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // Cancels the dialog without passing any dates to the activity.
                        CalendarDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    public void setMapsActivity(MapsActivity mapsActivity) {
        this.mapsActivity = mapsActivity;
    }
}
