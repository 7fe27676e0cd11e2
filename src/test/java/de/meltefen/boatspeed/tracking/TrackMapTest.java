/*
 * Drives MapsActivity over a TrackDatabase filled with synthetic GPS points and checks the title,
 * track overlays, statistics, day stepping, calendar selection, view modes and the marker and map
 * menus. Each test resets shared state, records points through storeLocation and only then opens
 * the map, so the activity loads what is already stored. Menu items are chosen by list position
 * through the shadow dialog and confirmed with the latest dialog's positive button, so the order
 * of opening matters. Deletions are checked by counting stored rows per day, and map_restore shows
 * they can be undone.
 */
package de.meltefen.boatspeed.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.meltefen.boatspeed.TestState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.squareup.timessquare.CalendarPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.ui.DisplayFormat;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.TestState;
import export.LabelMarker;

@RunWith(RobolectricTestRunner.class)
public class TrackMapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both times are built in the default time zone at 10:00, so they fall under the separate day
     * keys 20260501 and 20260502.
     */
    private final long may1 = new GregorianCalendar(2026, Calendar.MAY, 1, 10, 0).getTimeInMillis();
    private final long may2 = new GregorianCalendar(2026, Calendar.MAY, 2, 10, 0).getTimeInMillis();
    private TrackDatabase db;

    @Before
    public void setUp() {
        TestState.reset();
        // TestState.reset() runs before the instance is fetched, so each test sees the database in
        // its reset state.
        db = TrackDatabase.Holder.getInstance(app);
    }

    private void record(long start, int points) {
        for (int i = 0; i < points; i++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            // Points are one minute apart and move 0.001° north each; speeds climb 2, 3, 4 m/s, so
            // three points give a top speed of 4.
            loc.setTime(start + i * 60000L);
            loc.setLatitude(54 + i * 0.001);
            loc.setLongitude(10);
            loc.setSpeed(2 + i);
            db.storeLocation(loc);
        }
    }

    private MapsActivity open() {
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        return map;
    }

    private static List<Marker> markers(MapsActivity map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.mapView.getOverlays()) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    private int stored(long day) {
        Cursor c = db.getTrackingData(new Date(day));
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String day(List<Date> dates) {
        return TrackDatabase.DateKeys.dayKey(dates.get(0).getTime());
    }

    private static void longPressMap(MapsActivity map) {
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A copy of the overlay list is iterated so handlers can change the map's overlays without
        // breaking the loop; the press stops at the first overlay that consumes it.
        for (Overlay overlay : new ArrayList<>(map.mapView.getOverlays())) {
            if (overlay.onLongPress(press, map.mapView)) {
                return;
            }
        }
    }

    @Test
    public void showsTheSelectedDaysTrackAndStats() {
        MapsActivity empty = open();
        // With no stored points the title reports no track and the stats panel is hidden.
        assertEquals(app.getString(R.string.titleNotTrack), empty.getTitle().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.trackStats).getVisibility());

        record(may1, 2);
        record(may2, 3);
        MapsActivity map = open();
        // With two days stored, the newest day is selected on opening.
        assertEquals("20260502", day(map.getSelectedDates()));
        assertEquals(app.getString(R.string.titleTracktingDate, map.formatDateRange(map.getSelectedDates())), map.getTitle().toString());
        // One marker per point of that day and a single yellow line through them.
        assertEquals(3, markers(map).size());
        int lines = 0;
        for (Overlay overlay : map.mapView.getOverlays()) {
            if (overlay instanceof Polyline) {
                lines++;
                assertEquals(Color.YELLOW, ((Polyline) overlay).getPaint().getColor());
            }
        }
        assertEquals(1, lines);
        assertEquals(View.VISIBLE, map.findViewById(R.id.trackStats).getVisibility());
        // The top speed is 4 m/s, from the third point of may2, formatted in the wind settings'
        // speed unit.
        assertEquals(DisplayFormat.formatSpeedWithUnit(4, map.windSettings.getSpeedUnit()),
                ((android.widget.TextView) map.findViewById(R.id.maxSpeed)).getText().toString());
        // The selection is saved to preferences as the string set DisplayFormat.formatDates
        // produces.
        assertEquals(DisplayFormat.formatDates(map.getSelectedDates()),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("SETTING_SELECTED_DATES", null));
    }

    @Test
    public void stepsThroughDaysAndChoosesInTheCalendar() {
        record(may1, 2);
        record(may2, 3);
        MapsActivity map = open();
        // map_next steps to the older day and map_prev back to the newer one; past the oldest day
        // a toast reports the end of the list.
        map.findViewById(R.id.map_next).performClick();
        assertEquals("20260501", day(map.getSelectedDates()));
        map.findViewById(R.id.map_next).performClick();
        assertEquals(app.getString(R.string.list_ends_here), ShadowToast.getTextOfLatestToast());
        map.findViewById(R.id.map_prev).performClick();
        assertEquals("20260502", day(map.getSelectedDates()));

        map.onMapAction(MapsActivity.MapAction.map_choose_date);
        idle();
        DialogFragment calendar = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("calendarDialog");
        CalendarPickerView picker = calendar.getDialog().findViewById(R.id.calendarView);
        // Picking may1 in the calendar adds it to the already selected may2 instead of replacing
        // it, giving two dates.
        picker.selectDate(new Date(may1));
        ((androidx.appcompat.app.AlertDialog) calendar.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, map.getSelectedDates().size());
        java.util.Set<Object> points = new java.util.HashSet<>();
        for (Marker marker : markers(map)) {
            points.add(marker.getRelatedObject());
        }
        // The markers' related objects are all distinct, so the 2 + 3 points of both days are
        // drawn together.
        assertEquals("both days' points", 5, points.size());
    }

    @Test
    public void viewModesFromTheLongPressMenuAndDoubleTap() {
        record(may2, 3);
        db.setComment(may2, ""); // as a restored backup may hold
        MapsActivity map = open();
        // Item 1 of the long-press menu opens a second list whose item 4 switches the track view
        // to label mode.
        longPressMap(map);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        idle();
        assertEquals(TrackingManager.OverlayField.Label, TrackingManager.getInstance(app).getTracksViewMode());
        // In label mode the point markers are LabelMarker instances, even with an empty comment
        // stored.
        assertTrue(markers(map).get(0) instanceof LabelMarker);

        TrackingManager.getInstance(app).setTracksViewMode(TrackingManager.OverlayField.Symbol);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        for (Overlay overlay : new ArrayList<>(map.mapView.getOverlays())) {
            // The double tap is offered to every overlay; with the mode set back to Symbol, the
            // markers are rebuilt as plain Marker.
            overlay.onDoubleTap(tap, map.mapView);
        }
        assertEquals(Marker.class, markers(map).get(0).getClass());
    }

    @Test
    public void markerMenuDeletesSharesAndComments() {
        record(may2, 5);
        MapsActivity map = open();
        Marker second = markers(map).get(1);
        MapDialogs.showMarkerMenu(map, second);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        idle();
        // Item 0 removes only the chosen point, leaving 4 of 5.
        assertEquals(4, stored(may2));

        // After that deletion, index 2 holds the fourth recorded point.
        Marker fourth = markers(map).get(2);
        MapDialogs.showMarkerMenu(map, fourth);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Item 2 plus confirmation deletes this point and the rest of the day, leaving the first
        // and third points.
        assertEquals("delete from here", 2, stored(may2));

        MapDialogs.showMarkerMenu(map, markers(map).get(1));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Item 1 deletes from the start of the day up to the chosen point, here the third, so
        // nothing is left.
        assertEquals("delete to here", 0, stored(may2));

        map.onMapAction(MapsActivity.MapAction.map_restore);
        // The deletions are only marks, so map_restore brings back all 5 points.
        assertEquals(5, stored(may2));

        MapDialogs.showMarkerMenu(map, markers(map).get(0));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        idle();
        androidx.appcompat.app.AlertDialog share = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(share.isShowing());

        MapDialogs.showMarkerMenu(map, markers(map).get(0));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        idle();
        AlertDialog comment = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The comment field is the first child of the dialog's LinearLayout view.
        EditText text = (EditText) ((LinearLayout) shadowOf(comment).getView()).getChildAt(0);
        text.setText("Buoy");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Cursor c = db.getTrackingData(new Date(may2));
        c.moveToFirst();
        // The comment lands on the first row of the day, the point behind marker 0.
        assertEquals("Buoy", c.getString(c.getColumnIndex("comment")));
        c.close();
        // Saving a comment switches the track view to label mode.
        assertEquals(TrackingManager.OverlayField.Label, TrackingManager.getInstance(app).getTracksViewMode());
    }

    @Test
    public void deleteDaysAndShareStatsAndPosition() {
        record(may1, 2);
        record(may2, 3);
        MapsActivity map = open();
        map.onMapAction(MapsActivity.MapAction.map_share_stats);
        Intent chooser = shadowOf(map).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT, whose text includes the top
        // speed.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(DisplayFormat.formatSpeedWithUnit(4, map.windSettings.getSpeedUnit())));

        MapsActivity.MapAction share = MapsActivity.MapAction.map_share_position;
        // shareData is a field on the enum constant, so it must be set before onMapAction and
        // stays set for any later use of that constant.
        share.shareData = new GeoPoint(54.1, 10.2);
        map.onMapAction(share);
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        map.onMapAction(MapsActivity.MapAction.map_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the selected day removes its points, drops it from the day list and moves the
        // selection to the remaining day.
        assertEquals(0, stored(may2));
        assertEquals(Collections.singletonList("20260501"), db.getTrackingDays());
        assertEquals("20260501", day(map.getSelectedDates()));
    }
}
