/*
 * Shows recorded tracks for a list of selected dates on a map and lets them be exported or shared.
 * selectDates is the hub: it stores the dates, sets title and stats panel visibility, persists
 * them under SETTING_SELECTED_DATES, reloads the track overlay and zooms the map to its bounds.
 * Prev/next buttons, flings on the stats panel, the calendar dialog and onMapAction all reach it.
 * Exports go through startExport, which opens a document picker with request code 717 plus the
 * format's ordinal; onActivityResult maps that code back and writeExport writes the file.
 */
package de.meltefen.boatspeed.tracking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;
import app.backup.BackupActivity;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.navigation.CustomMap;
import de.meltefen.boatspeed.speed.SpeedSettings;
import export.CsvExporter;
import export.GpxExporter;
import export.JpegWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import app.ui.DisplayFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MapsActivity extends BackupActivity {
    /**
     * Null or empty means no track is selected; the methods below check for both.
     */
    private List<Date> selectedDates = null;
    private LinearLayout statsLayout = null;
    CustomMap mapView;
    TrackOverlay trackOverlay = null;
    private ZoomVisibilityListener trackInfo = null;
    TrackDatabase trackStore = null;
    public SpeedSettings speedSettings;

    /**
     * Actions handled by onMapAction. shareData lives on the enum constant itself, so there is one
     * value per constant for the whole process, holding whatever point was last set on it.
     */
    public enum MapAction {
        map_reload, map_delete, map_restore, map_share_gpx, map_share_csv, map_share_jpg, map_share_position, map_share_stats, map_share_backup, map_share_restore, map_choose_date, map_show_export_dialog;
        GeoPoint shareData;
    }

    @Override
    protected int[] getDisabledMenuIds() {
        // Reports the tracking menu entry to the base class as disabled on this screen.
        return new int[]{R.id.menu_tracking};
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // osmdroid is configured before super.onCreate and before the layout holding the map is
        // inflated.
        CustomMap.initOsmdroid(getApplicationContext());
        super.onCreate(savedInstanceState);
        layoutStub.setLayoutResource(R.layout.activity_maps);
        layoutStub.inflate();

        speedSettings = new SpeedSettings(this);
        trackStore = TrackDatabase.Holder.getInstance(getApplicationContext());
        statsLayout = findViewById(R.id.trackStats);
        mapView = findMap(R.id.map_track);
        // getSavedState is written to just below, so a bundle is created when none was kept.
        if (savedState == null) {
            savedState = new Bundle();
        }
        trackOverlay = new TrackOverlay(this);
        // Forced off on every create, overriding saved values: this map shows no own location and
        // no large symbols.
        getSavedState().putBoolean("showMyLocation", false);
        getSavedState().putBoolean("showLargeSymbols", false);
        mapView.setupMap(getSavedState(), windSettings);
        // Listener that ties overlay visibility to zoom; its threshold is set in fitMapToBox.
        trackInfo = new ZoomVisibilityListener(mapView, TrackingManager.getInstance(this));
        mapView.addMapListener(trackInfo);

        findViewById(R.id.map_next).setOnClickListener(v -> MapsActivity.this.onNextClick(v));
        findViewById(R.id.map_prev).setOnClickListener(v -> MapsActivity.this.onPrevClick(v));

        // Runs last because selectDates and fitMapToBox use trackOverlay, trackInfo and
        // statsLayout.
        setupMap(getSavedState());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.maps_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dragging slides the stats panel sideways, a fling snaps it back and changes date, a tap or
     * long press opens the calendar. Called from every onStart, so each start creates a new
     * detector and replaces the touch listener.
     */
    private void setupGestures() {
        final GestureDetectorCompat detector = new GestureDetectorCompat(MapsActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                // distanceX is previous position minus current, so subtracting it makes the panel
                // follow the finger.
                MapsActivity.this.statsLayout.setX(MapsActivity.this.statsLayout.getX() - distanceX);
                return true;
            }

            @Override
            public boolean onContextClick(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                MapsActivity.this.statsLayout.setX(0);
                // Negative velocityX (a leftward fling) moves backwards through the tracking date
                // list, positive moves forwards.
                boolean direction = velocityX < 0;
                return MapsActivity.this.moveToAdjacentDate(direction);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                MapsActivity.this.showCalendarDialog();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                MapsActivity.this.showCalendarDialog();
            }
        });

        statsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * Next steps forwards, prev steps backwards in the tracking date list.
     */
    private void onNextClick(final View view) {
        moveToAdjacentDate(false);
    }

    private void onPrevClick(final View view) {
        moveToAdjacentDate(true);
    }
    private void showCalendarDialog() {
        try {
            // Calendar opens only when the store has tracks; any exception is logged and not
            // rethrown.
            if (trackStore.hasTracks()) {
                CalendarDialogFragment dialogFragment = new CalendarDialogFragment();
                dialogFragment.setMapsActivity(MapsActivity.this);
                dialogFragment.show(getSupportFragmentManager(), "calendarDialog");
            } else {
                Toast.makeText(MapsActivity.this, R.string.titleNotTrack, Toast.LENGTH_SHORT).show();
            }
        } catch (final Exception e) {
            AppLog.logException("Error with calendar picker dialog", e);
        }
    }

    private void setupMap(final Bundle savedInstanceState) {
        // The fit is repeated once the map has its size; the fit made in selectDates below can run
        // before layout.
        mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(final View v, final int left, final int top, final int right, final int bottom) {
                MapsActivity.this.fitMapToBox();
            }
        });
        final Set<String> dates = getAppPreferences().getStringSet("SETTING_SELECTED_DATES", null);
        selectedDates = DisplayFormat.parseDates(dates);
        // A null list makes selectDates fall back to the first tracking date, if one exists.
        selectDates(selectedDates);
    }

    @Override
    protected void onStart() {
        Intent intent = getIntent();
        AppLog.logDebug("Intent= " + intent);
        // Started with the boolean extra stopTrackingService set, tracking stops and today's date
        // is selected. setIntent(null) keeps a later onStart from doing this again, which is why
        // the intent is null-checked.
        if (intent != null && intent.getBooleanExtra("stopTrackingService", false)) {
            stopTracking();
            List<Date> selectDates = new LinkedList<>();
            // Time of day is kept, but indexOfDate compares by formatted day, so navigation from
            // this date still finds today's track.
            selectDates.add(new Date());
            selectDates(selectDates); // today
            setIntent(null);
        }
        setupGestures();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (trackStore != null) {
            trackStore.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // This menu entry opens the track edit menu rather than the calendar directly.
        if (item.getItemId() == R.id.map_choose_date) {
            MapDialogs.showTrackEditMenu(this, trackOverlay, null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSelectionRefresh(final int item) {
        super.onSelectionRefresh(item);
        // After the base class refreshes, overlays are reloaded and the panel shown.
        refreshOverlays();
        setPanelActive(true);
    }

    /**
     * One date gives weekday abbreviation plus medium date; several give first and last short
     * dates joined by "-", ignoring those between, so the list order decides the range. Null or
     * empty yields "".
     */
    public String formatDateRange(final List<Date> dates) {
        String result = "";
        if ((dates != null) && (dates.size() != 0)) {
            if (dates.size() == 1) {
                result = new SimpleDateFormat("E ").format(dates.get(0)) + DateFormat.getDateInstance(DateFormat.MEDIUM).format(dates.get(0));
            } else {
                DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                result = shortFormat.format(dates.get(0)) + "-";
                result += shortFormat.format(dates.get(dates.size() - 1));
            }
        }
        return result;
    }

    public List<Date> getSelectedDates() {
        return selectedDates;
    }

    /**
     * The speed unit is passed to every exporter. Any failure is logged and shown in a dialog
     * with the exception message. Closing the PrintStream in finally also closes the
     * FileOutputStream it wraps and its descriptor; it is still null if opening failed.
     */
    private void writeExport(final Uri uri, final ExportFormat format) {
        PrintStream outputStream = null;
        try {
            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
            // Unit comes from windSettings and is handed to every exporter.
            int displayUnit = windSettings.getSpeedUnit();
            outputStream = new PrintStream(fileOutputStream);
            if (ExportFormat.gpx == format) {
                GpxExporter export = new GpxExporter(trackStore);
                export.exportGpx(selectedDates, outputStream, displayUnit);
            } else if (ExportFormat.csv == format) {
                CsvExporter export = new CsvExporter(trackStore);
                export.exportCsv(selectedDates, outputStream, displayUnit);
            } else if (ExportFormat.jpg == format) {
                JpegWriter writer = new JpegWriter(mapView);
                writer.write(selectedDates, outputStream, displayUnit);
            }
            // The print stream keeps write errors to itself until asked.
            if (outputStream.checkError()) {
                throw new IOException("Write error");
            }
        } catch (final Exception e) {
            AppLog.logException("Error writing to file: " + uri, e);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResourceString(R.string.error_exporting_file));
            // The exception message may be null, leaving the dialog without text.
            alertDialog.setMessage(e.getMessage());
            alertDialog.setPositiveButton("Ok", null);
            alertDialog.show();

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final Exception e) {
                    AppLog.logException(e.getMessage(), e);
                }
            }
        }
    }

    public void onMapAction(final MapAction action) {
        switch (action) {
            case map_share_backup:
                openDocumentPicker(true);
                break;
            case map_share_restore:
                openDocumentPicker(false);
                break;
            case map_share_position:
                // Point stays null when there is no map; shareData is whatever the caller set on
                // this enum constant.
                GeoPoint point = null;
                if (mapView != null) {
                    point = mapView.getMyLocation();
                }
                shareLocation(action.shareData, point);
                // sharing the position also reloads the track
                selectDates(selectedDates);
                break;
            case map_share_gpx:
                startExport(ExportFormat.gpx);
                break;
            case map_share_csv:
                startExport(ExportFormat.csv);
                break;
            case map_share_jpg:
                startExport(ExportFormat.jpg);
                break;
            case map_share_stats:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Track Stats");
                // Text is the title, a space, then each TextView child's text followed by a space;
                // other children are skipped.
                StringBuilder shareText = new StringBuilder(getTitle());
                shareText.append(" ");
                for (int i = 0, z = statsLayout.getChildCount(); i < z; i++) {
                    View child = statsLayout.getChildAt(i);
                    if (child instanceof TextView) {
                        shareText.append(((TextView) child).getText()).append(" ");
                    }
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                startActivity(Intent.createChooser(shareIntent, "Share Track Stats"));
                break;
            case map_reload:
                selectDates(selectedDates);
                break;
            case map_delete:
                MapDialogs.confirmDeleteTrack(this, selectedDates);
                break;
            case map_restore:
                // Restore needs a selection; the track is then reloaded so restored points show.
                if (selectedDates != null) {
                    trackStore.restoreTracks(selectedDates);
                    selectDates(selectedDates); // Repaint track
                    Toast.makeText(this, R.string.waypoint_restored, Toast.LENGTH_LONG).show();
                }
                break;
            case map_choose_date:
                showCalendarDialog();
                break;
            case map_show_export_dialog:
                MapDialogs.showExportMenu(this);
                break;
        }
    }

    private void startExport(final ExportFormat format) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(format.mimeType);
        // Suggested name is "BoatspeedTrack_", the formatted first selected date (or "nodate"), a
        // dot and the format's enum name.
        intent.putExtra(Intent.EXTRA_TITLE, String.format("BoatspeedTrack_%s.%s", (selectedDates != null && selectedDates.size() > 0) ? DisplayFormat.formatDate(selectedDates.get(0)) : "nodate", format.name()));
        // onActivityResult hard-codes 717, 718 and 719 for gpx, csv and jpg, so those must stay
        // ordinals 0, 1 and 2 of ExportFormat.
        startActivityForResult(intent, 717 + format.ordinal());
    }

    /**
     * Each selected date loads into the overlay at its list index; when loadTrack returns false,
     * that single date is asked from the store.
     */
    public void refreshOverlays() {
        if (mapView != null) {
            mapView.invalidate();
        }
        if (trackOverlay != null) {
            trackOverlay.reset();
        }
        if (selectedDates != null && selectedDates.size() > 0 && trackOverlay != null) {
            for (int i = 0; i < selectedDates.size(); i++) {
                if (!trackOverlay.loadTrack(i, selectedDates.get(i))) {
                    List<Date> singleList = new LinkedList<Date>();
                    singleList.add(selectedDates.get(i));
                    trackStore.loadDates(singleList);
                }
            }
        }
    }

    public void setPanelActive(final boolean visible) {
        if (trackInfo != null) {
            trackInfo.setOverlaysVisible(visible);
        }
    }

    /**
     * Returns false only when there are no tracks or the start date is not in the list; hitting
     * either end shows a toast and still returns true. Without a selection, backwards starts at
     * the last tracking date and forwards at the first.
     */
    public boolean moveToAdjacentDate(final boolean backwards) {
        // Read fresh on each call, so newly recorded dates are included.
        final List<Date> tracks = TrackDatabase.Holder.getInstance(this).getTrackingDates();

        if ((tracks == null) || tracks.isEmpty()) {
            return false;
        } else if ((selectedDates == null) || selectedDates.isEmpty()) {
            final Date firstDate = backwards ? tracks.get(tracks.size() - 1) : tracks.get(0);
            selectDates(singleDateList(firstDate));
        } else {
            // Backwards steps from the last selected date, forwards from the first. Example: five
            // tracks, selection at index 4, forwards gives min(4, 5) = 4, equal to the start, so
            // the toast shows.
            final Date startDate = backwards ? selectedDates.get(selectedDates.size() - 1) : selectedDates.get(0);
            final int startIndex = indexOfDate(tracks, startDate);
            if (startIndex < 0) {
                AppLog.logError("Date: " + startDate + " not found in trackingDates " + tracks);
                return false;
            }
            int newIndex = backwards ? Math.max(0, startIndex - 1) : Math.min(tracks.size() - 1, startIndex + 1);
            if (startIndex == newIndex) {
                Toast.makeText(getApplicationContext(), R.string.list_ends_here, Toast.LENGTH_SHORT).show();
            } else {
                final Date newDate = tracks.get(newIndex);
                selectDates(singleDateList(newDate));
            }
        }
        return true;
    }

    private List<Date> singleDateList(final Date newDate) {
        final List<Date> selectedDates = new LinkedList<Date>();
        selectedDates.add(newDate);
        return selectedDates;
    }

    /**
     * Dates match by formatted day, so different times on the same day are equal; the first match
     * wins and -1 means none.
     */
    private int indexOfDate(final List<Date> tracks, final Date start) {
        int startIndex = -1;
        final String startDay = DisplayFormat.formatDate(start);
        for (int i = 0; i < tracks.size(); i++) {
            final String currentDay = DisplayFormat.formatDate(tracks.get(i));
            if (startDay.equals(currentDay)) {
                startIndex = i;
                break;
            }
        }
        return startIndex;
    }

    /**
     * Null falls back to the first tracking date; with no tracking dates the selection stays null.
     * getTrackingDates is expected to return a list, possibly empty.
     */
    public void selectDates(List<Date> dates) {
        if (dates == null) {
            List<Date> trackingDates = trackStore.getTrackingDates();
            if (!trackingDates.isEmpty()) {
                List<Date> oneDate = new LinkedList<Date>();
                oneDate.add(trackingDates.get(0));
                dates = oneDate;
            }
        }
        AppLog.logDebug("SelectedDates=" + dates);
        selectedDates = dates;
        updateTitle(dates);
        final SharedPreferences prefs = getAppPreferences();
        // Persisted so setupMap restores the same selection next time.
        prefs.edit().putStringSet("SETTING_SELECTED_DATES", DisplayFormat.formatDates(selectedDates)).apply();
        refreshOverlays();
        // Fit runs after the overlays reload so it uses the new track's bounds.
        fitMapToBox();
    }

    public void fitMapToBox() {
        try {
            trackInfo.reset();
            // Zooms to the overlay bounds with animation, 80 as border and the map's max zoom as
            // cap; the resulting zoom becomes the listener's threshold. Any exception is logged
            // with the bounds.
            double newZoom = mapView.zoomToBoundingBox(trackOverlay.getBounds(), true, 80, mapView.getMaxZoomLevel(), null);
            trackInfo.setThreshold(newZoom);
        } catch (final Exception e) {
            AppLog.logException("Box=" + trackOverlay.getBounds(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // Only the zoom is added to the saved state here.
            mapView.saveZoom(outState);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Codes mirror startExport's 717 plus ordinal. A cancelled picker or missing data writes
        // nothing; codes outside 717 to 719 go to the base class.
        ExportFormat type = null;
        switch (requestCode) {
            case 717:
                type = ExportFormat.gpx;
                break;
            case 718:
                type = ExportFormat.csv;
                break;
            case 719:
                type = ExportFormat.jpg;
                break;
        }
        if (type != null) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen document's URI comes back as the intent's data.
                Uri uri;
                if (data != null) {
                    uri = data.getData();
                    writeExport(uri, type);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Without dates the title says there is no track and the stats panel is hidden; otherwise the
     * title includes formatDateRange's text.
     */
    private void updateTitle(final List<Date> dates) {
        if (dates == null || dates.size() == 0) {
            setTitle(getResourceString(R.string.titleNotTrack));
            statsLayout.setVisibility(View.GONE);
        } else {
            setTitle(getResources().getString(R.string.titleTracktingDate, formatDateRange(dates)));
            statsLayout.setVisibility(View.VISIBLE);
        }
    }
}
