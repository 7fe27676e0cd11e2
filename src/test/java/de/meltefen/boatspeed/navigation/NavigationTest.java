/*
 * Exercises the route navigation screen end to end on an osmdroid map with native graphics.
 * Helpers open NavigationActivity from an intent and drain the looper, send overlay gestures the
 * way the map receives them, count MarkerOverlay instances, and read the route back from
 * RouteStoreProvider by the controller's current id. Each check therefore looks at what was
 * stored, not only at what is drawn. The tests move through the route modes NONE, EDIT and GO by
 * taps, long-press menus and the options menu, and feed GPS fixes through TestState to drive the
 * GO readouts. They also import GPX files through a content provider and test CoordinateParser and
 * the store on their own.
 */
package de.meltefen.boatspeed.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.meltefen.boatspeed.TestState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.route.CoordinateParser;
import app.route.MarkerOverlay;
import app.ui.DisplayFormat;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.DocumentFiles;
import de.meltefen.boatspeed.TestState;
import de.meltefen.boatspeed.tracking.TrackingService;

// text markers measure their text, which needs real graphics
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp by TestState.gpsOn and reused by fix, so every fix goes to the same manager.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        locationManager = TestState.gpsOn();
    }

    /**
     * Idles after setup so that posted work, such as a GPX import, has run before the caller
     * inspects the screen; every test opens the activity through here.
     */
    private static NavigationActivity open(Intent intent) {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Only the action and the position are used; both times are zero because the overlays are
     * called directly rather than through touch dispatch.
     */
    private static MotionEvent at(int x, int y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
    }

    /** A tap as the phone delivers it: finger-up, a frame drawn, then the single tap confirmed. */
    private static void tap(NavigationActivity activity, int x, int y) {
        MapView map = activity.getMapView();
        map.getOverlayManager().onSingleTapUp(at(x, y), map);
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor size; a decor not yet laid out, with zero width or height,
        // would make createBitmap throw.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        map.getOverlayManager().onSingleTapConfirmed(at(x, y), map);
    }

    /** The first finger-up of a double tap comes as a single tap up, then the double tap; none is confirmed. */
    private static void doubleTap(NavigationActivity activity) {
        MapView map = activity.getMapView();
        map.getOverlayManager().onSingleTapUp(at(10, 10), map);
        map.getOverlayManager().onDoubleTap(at(10, 10), map);
    }

    private static void longPress(NavigationActivity activity) {
        // Offers the long press to each overlay in list order and stops at the first one that
        // consumes it.
        for (Overlay overlay : activity.getMapView().getOverlays()) {
            if (overlay.onLongPress(at(10, 10), activity.getMapView())) {
                return;
            }
        }
    }

    private static int markers(NavigationActivity activity) {
        int count = 0;
        for (Overlay overlay : activity.getMapView().getOverlays()) {
            count += overlay instanceof MarkerOverlay ? 1 : 0;
        }
        return count;
    }

    private static RouteStore.Route saved(NavigationActivity activity) {
        // Reads the route from the store under the controller's current route id, so assertions
        // see only what was saved.
        return RouteStore.RouteStoreProvider.getInstance(activity).getRoute(activity.routeController.getRouteId());
    }

    private static GeoPoint pixel(NavigationActivity activity, int x, int y) {
        return (GeoPoint) activity.getMapView().getProjection().fromPixels(x, y);
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so that any dialog, toast or save posted by the handler has happened
     * before the next step.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Assumes the dialog's custom view is the EditText itself; another layout would fail the cast.
     */
    private static void type(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
    }

    private static String shown(View speedView) throws Exception {
        // Reads SpeedView's private value field by reflection, so the assertions compare the exact
        // string the view holds; renaming the field makes getDeclaredField throw.
        java.lang.reflect.Field value = de.meltefen.boatspeed.speed.SpeedView.class.getDeclaredField("value");
        value.setAccessible(true);
        return (String) value.get(speedView);
    }

    /**
     * Saves through the store and returns the saved route, whose id the tests use to select or
     * delete it.
     */
    private static RouteStore.Route route(String name, GeoPoint... points) {
        RouteStore.Route route = new RouteStore.Route();
        route.setName(name);
        route.setPoints(Arrays.asList(points));
        return RouteStore.RouteStoreProvider.getInstance(RuntimeEnvironment.getApplication()).saveRoute(route);
    }

    private void fix(double lat, double lon, float speed, float bearing) {
        // Builds a fix with speed and bearing and feeds it to the manager over a three-second
        // Duration.
        Location fix = TestState.fix(lat, lon);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        TestState.feed(locationManager, fix, Duration.ofSeconds(3));
    }

    @Test
    public void editModeTapsBuildAndSaveTheRoute() throws Exception {
        NavigationActivity activity = open(new Intent());
        // Starts editing with route id 0; saved() afterwards reads whichever id the controller
        // holds after the taps.
        activity.routeController.setRouteAndMode(0, RouteController.RouteMode.EDIT);
        tap(activity, 40, 100);
        tap(activity, 280, 100);
        // The third tap lies between the first two horizontally, at x 160 between 40 and 280, so
        // it is inserted into that leg as the middle point rather than appended.
        tap(activity, 160, 250);
        List<GeoPoint> points = saved(activity).getPoints();
        assertEquals(3, points.size());
        assertEquals(3, markers(activity));
        assertEquals("inserted in the leg", pixel(activity, 160, 250).getLongitude(), points.get(1).getLongitude(), 1e-6);
        // The sum of the two legs in metres, formatted with the kph unit setting, must equal the
        // text in the route distance view.
        double total = points.get(0).distanceToAsDouble(points.get(1)) + points.get(1).distanceToAsDouble(points.get(2));
        assertEquals(DisplayFormat.formatDistance((float) total, R.id.menu_kph), ((TextView) activity.findViewById(R.id.route_distance)).getText().toString());

        // a tap on a waypoint deletes it
        android.graphics.Point middle = activity.getMapView().getProjection().toPixels(points.get(1), null);
        // The waypoint is projected back to pixels so the tap lands exactly on its marker, which
        // removes it.
        tap(activity, middle.x, middle.y);
        assertEquals(2, saved(activity).getPoints().size());
        assertEquals(2, markers(activity));

        activity.findViewById(R.id.route_name).performClick();
        type(latest(), "Harbour run");
        ok(latest());
        assertEquals("Harbour run", saved(activity).getName());

        // A double tap leaves edit mode for GO and keeps the two remaining points.
        doubleTap(activity);
        assertEquals(RouteController.RouteMode.GO, activity.routeController.getMode());
        assertEquals(2, saved(activity).getPoints().size());
    }

    @Test
    public void routeActionsAndChooser() {
        RouteStore.Route first = route("First", new GeoPoint(54.0, 10.0), new GeoPoint(54.1, 10.1));
        route("Second", new GeoPoint(55.0, 11.0), new GeoPoint(55.1, 11.1));
        NavigationActivity activity = open(new Intent());

        // NONE offers: show position, enter coordinates, edit
        longPress(activity);
        // Item 1 of the NONE menu asks for coordinates.
        shadowOf(latest()).clickOnItem(1);
        idle();
        type(latest(), "somewhere");
        ok(latest());
        // Unparseable text shows a toast and reopens the dialog still holding the typed text, so
        // latest() gets the same entry back to correct.
        assertEquals(app.getString(R.string.route_not_parseable), ShadowToast.getTextOfLatestToast());
        assertEquals("reopened with the text", "somewhere", ((EditText) shadowOf(latest()).getView()).getText().toString());
        type(latest(), "54 30.0N 10 15.0E");
        ok(latest());
        // 54 30.0N is 54 + 30/60 = 54.5 and 10 15.0E is 10 + 15/60 = 10.25; the parsed point
        // becomes the route's first point.
        assertEquals(new GeoPoint(54.5, 10.25), saved(activity).getPoints().get(0));

        activity.routeController.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.route_menu_route));
        // The item index is looked up by the label "First" rather than a fixed position, since two
        // saved routes are listed.
        shadowOf(latest()).clickOnItem(Arrays.asList(shadowOf(latest()).getItems()).indexOf("First"));
        idle();
        assertEquals(first.getId(), activity.routeController.getRouteId());
        assertEquals(RouteController.RouteMode.GO, activity.routeController.getMode());

        // GO offers: show position, enter coordinates, choose, reverse, delete, edit
        longPress(activity);
        // Item 3 reverses the route, so the former last point (54.1, 10.1) becomes the first.
        shadowOf(latest()).clickOnItem(3);
        idle();
        assertEquals(new GeoPoint(54.1, 10.1), saved(activity).getPoints().get(0));

        longPress(activity);
        // Item 4 deletes after a confirmation dialog; once confirmed, the route is gone from the
        // store and the mode falls back to NONE.
        shadowOf(latest()).clickOnItem(4);
        idle();
        ok(latest());
        assertNull(RouteStore.RouteStoreProvider.getInstance(app).getRoute(first.getId()));
        assertEquals(app.getString(R.string.route_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(RouteController.RouteMode.NONE, activity.routeController.getMode());

        activity.routeController.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.route_menu_route));
        // With the first route deleted, the chooser's positive button puts the controller into
        // EDIT mode.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RouteController.RouteMode.EDIT, activity.routeController.getMode());
    }

    @Test
    public void goModeShowsNextWaypointCourseAndVmg() throws Exception {
        RouteStore.Route run = route("Run", new GeoPoint(54.0, 10.0), new GeoPoint(54.01, 10.0));
        NavigationActivity activity = open(new Intent());
        activity.routeController.setRouteAndMode(run.getId(), RouteController.RouteMode.GO);
        // The fix is 0.01° east of the route start, moving at speed 5 with bearing 0.
        fix(54.0, 10.01, 5, 0);
        // the start is nearest and comes next
        double toNext = new GeoPoint(54.0, 10.01).distanceToAsDouble(new GeoPoint(54.0, 10.0));
        double course = new GeoPoint(54.0, 10.01).bearingTo(new GeoPoint(54.0, 10.0));
        // Only the number before the space is compared, because the distance view holds the value
        // without its unit.
        assertEquals(DisplayFormat.formatDistance((float) toNext, R.id.menu_kph).split(" ")[0], shown(activity.routeDistanceView));
        assertEquals(DisplayFormat.formatInteger(course) + "\u00B0", shown(activity.getPrimarySpeedView()));
        // VMG comes from bearing 0 and speed 5 measured against the course rounded to a whole
        // degree, about 270.
        float vmg = de.meltefen.boatspeed.speed.VmgView.computeVmg(0, 5, Math.round((float) course));
        assertEquals(DisplayFormat.formatSpeed(vmg, R.id.menu_kph), shown(activity.getSecondarySpeedView()));

        // a tap on the position view follows the boat; heading up then turns the map
        activity.getPrimarySpeedView().performClick();
        // The toast confirms follow mode; the next fix then turns the map.
        assertEquals(app.getString(R.string.followingLocation), ShadowToast.getTextOfLatestToast());
        fix(54.0, 10.01, 5, 90);
        // The map turns against the boat's bearing: bearing 90 gives orientation 360 − 90 = 270.
        assertEquals(270f, activity.getMapView().getMapOrientation(), 0.1f);
    }

    @Test
    public void routeSettingsAreSavedAndApplied() {
        NavigationActivity activity = open(new Intent());
        activity.getPrimarySpeedView().performLongClick();
        AlertDialog dialog = latest();
        ((SeekBar) dialog.findViewById(R.id.route_config_font_size)).setProgress(6);
        ((SwitchMaterial) dialog.findViewById(R.id.route_start_tracking)).setChecked(true);
        ((SwitchMaterial) dialog.findViewById(R.id.route_display_vmg)).setChecked(false);
        // The long press opened the settings dialog; the bar and both switches are set before
        // confirming.
        ok(dialog);
        // Bar progress 6 reads back as font size 60.
        assertEquals(60, activity.routeSettings.getFontSize());
        assertTrue(activity.routeSettings.isAutostartTracking());
        assertFalse(activity.routeSettings.isDisplayNavigationVmg());
        // Saving restarts the navigation screen, seen as a started NavigationActivity.
        assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // autostart: going to a route starts tracking
        RouteStore.Route run = route("Run", new GeoPoint(54.0, 10.0), new GeoPoint(54.01, 10.0));
        activity.routeController.setRouteAndMode(run.getId(), RouteController.RouteMode.GO);
        // With autostart on, choosing a route in GO mode starts TrackingService.
        assertEquals(TrackingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    private Intent gpx(String name, String content) throws Exception {
        // Registers DocumentFiles under the authority gpxfiles, writes the file into the cache
        // directory, and returns a VIEW intent for that content URI with the GPX MIME type.
        Robolectric.setupContentProvider(DocumentFiles.class, "gpxfiles");
        try (FileWriter out = new FileWriter(new File(app.getCacheDir(), name))) {
            out.write(content);
        }
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://gpxfiles/" + name), "application/gpx+xml");
    }

    @Test
    public void gpxFileOpensAsRoute() throws Exception {
        StringBuilder points = new StringBuilder();
        // Latitudes run from 54.100 to 54.199 at one longitude, giving a hundred points in a
        // single track segment.
        for (int i = 0; i < 100; i++) {
            points.append("<trkpt lat=\"54.").append(100 + i).append("\" lon=\"10.5\"/>");
        }
        NavigationActivity activity = open(gpx("track.gpx", "<gpx><metadata><name>Kiel</name></metadata><trk><trkseg>" + points + "</trkseg></trk></gpx>"));
        RouteStore.Route imported = saved(activity);
        assertEquals("Kiel", imported.getName());
        // The stored route keeps 70 of the 100 track points and takes its name from the metadata.
        assertEquals(70, imported.getPointCount());
        assertEquals(RouteController.RouteMode.GO, activity.routeController.getMode());

        // A route file without a metadata name gets the default name and keeps both route points.
        imported = saved(open(gpx("route.gpx", "<gpx><rte><rtept lat=\"54.1\" lon=\"10.5\"/><rtept lat=\"54.2\" lon=\"10.6\"/></rte></gpx>")));
        assertEquals("Imported Route", imported.getName());
        assertEquals(2, imported.getPointCount());

        // A file with no points shows the no-data toast, and malformed XML shows the import-error
        // toast.
        open(gpx("empty.gpx", "<gpx><metadata/></gpx>"));
        assertEquals(app.getString(R.string.track_no_data), ShadowToast.getTextOfLatestToast());
        open(gpx("broken.gpx", "<gpx><wpt lat="));
        assertEquals(app.getString(R.string.error_gpx_import), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coordinateFormats() {
        // Decimal degrees with hemisphere letters are accepted. Comma decimals also parse, W makes
        // longitude negative, S makes latitude negative, and O stands for east.
        assertEquals(new GeoPoint(54.5, 10.25), CoordinateParser.parse("54.5N 10.25E"));
        assertEquals(new GeoPoint(54.5, -10.25), CoordinateParser.parse("54 30,0N 10 15,0W"));
        assertEquals(new GeoPoint(-54.5, 10.25), CoordinateParser.parse("54 30 00S 10 15 00O"));
        // Without hemisphere letters, or with null, the parser returns null instead of throwing.
        assertNull(CoordinateParser.parse("54.5 10.25"));
        assertNull(CoordinateParser.parse(null));
    }

    @Test
    public void routeStoreSavesLoadsAndDeletes() {
        RouteStore store = RouteStore.RouteStoreProvider.getInstance(app);
        RouteStore.Route saved = route("A", new GeoPoint(1, 2), new GeoPoint(3, 4));
        RouteStore.Route loaded = store.getRoute(saved.getId());
        assertEquals("A", loaded.getName());
        assertEquals(Arrays.asList(new GeoPoint(1, 2), new GeoPoint(3, 4)), loaded.getPoints());
        loaded.setName("B");
        // Saving a route that already has an id replaces it, so the count stays 1 and the name
        // changes.
        store.saveRoute(loaded);
        assertEquals(1, store.getAllRoutes().size());
        assertEquals("B", store.getRoute(saved.getId()).getName());
        store.deleteRoute(saved.getId());
        assertNull(store.getRoute(saved.getId()));
    }
}
