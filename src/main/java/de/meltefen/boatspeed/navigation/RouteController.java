/*
 * Manages a route of waypoints drawn on an osmdroid map: it builds, edits, saves and reloads the
 * route, and in GO mode turns location fixes into distance, course and VMG readouts. The current
 * mode and route id live in the app preferences under "SETTING_MODE" and "SETTING_ROUTE_ID", so
 * getMode and getRouteId read them back rather than keeping fields. The usual path is
 * onMenuCreated calling setRouteAndMode, which loads waypoints through addWaypoint and then calls
 * applyMode to set layouts and menu items. Map gestures come in through an overlay registered in
 * the constructor. Edits go through collectWaypoints, which rebuilds the polyline points, marker
 * labels and total distance, and then saveRoute.
 */
package de.meltefen.boatspeed.navigation;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import export.BoundsBuilder;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.speed.SpeedView;
import de.meltefen.boatspeed.speed.VmgView;
import de.meltefen.boatspeed.tracking.TrackingManager;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import app.route.MarkerOverlay;
import app.route.RouteSettings;

import app.ui.DisplayFormat;
import app.ui.NotificationHelper;
import app.ui.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class controls everything around the route.
 */
public class RouteController
{
    /**
     * Route options used here: line width, font size, whether tracking starts with GO, heading-up,
     * and which navigation values are displayed.
     */
    RouteSettings settings = null;
    private CustomMap map = null;
    private NavigationActivity activity = null;
    private final Logger log = new Logger(RouteController.class);


    /**
     * Views looked up once in the constructor and updated by setRouteAndMode, applyMode and
     * setDistance.
     */
    private LinearLayout speedLayout = null;
    private LinearLayout routeLayout = null;
    private TextView routeNameView = null;
    private TextView distanceView = null;
    /**
     * Stays null until onMenuCreated supplies the menu; setMenuItemVisible checks for this.
     */
    private Menu optionsMenu = null;
    /**
     * Route length in meters as last set by setDistance; saveRoute writes it into the stored
     * route.
     */
    private double totalDistance;


    // The actual tap mode
    private TapMode tapMode = TapMode.TapToRouteAndPosition;

    /**
     * Stored by name() in the preferences, so getMode depends on these constant names staying the
     * same.
     */
    public enum RouteMode
    {
        EDIT, GO, NONE
    }

    /**
     * advanceTapMode cycles TapToRouteAndPosition, then TapToRoute, then TapToPosition, then back
     * to the first; a fling sets JustFollowLocation, and the next tap returns to
     * TapToRouteAndPosition.
     */
    enum TapMode
    {
        JustFollowLocation, TapToRouteAndPosition, TapToRoute, TapToPosition
    }


    /**
     * Created lazily by the first addWaypoint and set back to null by clearRoute, so a later
     * addWaypoint builds a fresh line.
     */
    private Polyline routeOverlay = null;
    /**
     * List order is the route order: collectWaypoints builds the polyline, cumulative distances
     * and labels from it.
     */
    private ArrayList<MarkerOverlay> waypoints = new ArrayList<>();
    /**
     * True only inside loadWaypoints, so that addWaypoint keeps the stored order and skips saving
     * for each point.
     */
    private boolean loadingRoute = false;

    // Zoom level at the moment we paint the route
    private double zoomLevel = 12;


    /**
     * The activity must already have its layout set, because the route views are found by id here.
     */
    public RouteController(NavigationActivity activity, CustomMap customMap, RouteSettings settings)
    {
        map = customMap;
        this.activity = activity;
        this.settings = settings;

        // The gesture overlay is added before the left-over polylines and markers are cleared; it
        // is neither type, so removeRouteOverlays keeps it.
        registerMapListener();

        routeNameView = activity.findViewById(R.id.route_name);
        distanceView = activity.findViewById(R.id.route_distance);
        routeLayout = activity.findViewById(R.id.layout_route);
        speedLayout = activity.findViewById(R.id.layout_speed);
        // A click and a long click both open the rename dialog; the long click returns true so no
        // other long-click handling follows.
        routeNameView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RouteDialogs.editRouteName(activity, routeNameView);
            }
        });

        routeNameView.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                RouteDialogs.editRouteName(activity, routeNameView);
                return true;
            }
        });

        // There might be overlays left over; clean them up.
        removeRouteOverlays();
    }

    /**
     * In EDIT mode a tap deletes the waypoint from the list and the map, redraws the line and
     * saves; in other modes it opens the marker's info window with its coordinates. It returns
     * true in both cases so the map does not also treat the tap as a new waypoint.
     */
    private boolean onWaypointTouch(Marker waypoint, MapView mapView)
    {
        if (getMode() == RouteMode.EDIT)
        {
            // Remove waypoint in edit mode
            waypoints.remove(waypoint);
            waypoint.remove(mapView);
            // Recomputing here also renumbers the distance labels of the remaining markers and
            // updates the total shown.
            List<GeoPoint> points = collectWaypoints();
            routeOverlay.setPoints(points);
            saveRoute();
            map.invalidate();
        }
        else
        {
            waypoint.showInfoWindow();
        }
        // Consume the touch event
        return true;
    }


    /**
     * Turns a drawable resource id into a Drawable through the deprecated
     * Resources.getDrawable(int) and sets it as the view background.
     */
    private void setViewBackground(SpeedView view, int colorId)
    {
        @SuppressWarnings("deprecation") final Drawable drawable = view.getResources().getDrawable(colorId);
        view.setBackground(drawable);
    }

    /**
     * Keeps the value in meters for saveRoute and shows it in the unit chosen in the wind
     * settings.
     */
    private void setDistance(double result)
    {
        totalDistance = result;
        distanceView.setText(formatDistance(result));
    }

    /**
     * Before the menu exists, this only asks the activity to rebuild the menu. onMenuCreated then
     * runs setRouteAndMode, and applyMode calls this again with the menu in place.
     */
    private void setMenuItemVisible(int id, boolean visible)
    {
        if (optionsMenu == null)
        {
            // Menu is not initialised yet; re-create it again
            activity.invalidateOptionsMenu();
        }
        else
        {
            optionsMenu.findItem(id).setVisible(visible);
        }
    }

    /**
     * An empty list returns without changing zoom or following. Otherwise the box covers every
     * point, plus the device position when withMe is set and a location is known, in which case
     * the padding grows from 80 to 200. Following is switched off first so that location updates
     * do not move the map away from the fitted box. The zoom returned by zoomToBoundingBox is kept
     * in zoomLevel, and every marker gets it as its zoom threshold.
     */
    private void fitRouteToView(List<GeoPoint> points, boolean withMe)
    {
        if (points.isEmpty())
        {
            return;
        }

        BoundsBuilder builder = new BoundsBuilder();
        builder.includeAll(points);
        int border = 80;

        GeoPoint myLocation = map.getMyLocation();
        if (myLocation != null && withMe)
        {
            builder.include(myLocation);
            border = 200;
        }

        map.setFollowingLocation(false);
        zoomLevel = map.zoomToBoundingBox(builder.toBoundingBox(), true, border, map.getMaxZoomLevel(), null);
        log.logDebug("naturalZoom = " + zoomLevel);

        // Now pass the zoom level to the markers
        for (MarkerOverlay waypoint : waypoints)
        {
            waypoint.setZoomThreshold(zoomLevel, getMode() == RouteMode.EDIT);
        }
    }


    /**
     * Adds an overlay with no drawing of its own that receives map gestures: double tap, long
     * press, fling and confirmed single tap.
     */
    private void registerMapListener()
    {
        map.addOverlay(new Overlay()
        {

            // Converts the touch's screen pixels to map coordinates with the current projection;
            // the cast is needed because fromPixels returns the IGeoPoint interface.
            private GeoPoint getWaypointAt(MotionEvent e, MapView mapView)
            {
                return (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e, MapView mapView)
            {
                // Double tap toggles edit mode
                toggleEditMode();
                // Consume the touch event
                return true;
            }


            @Override
            public boolean onLongPress(MotionEvent e, MapView mapView)
            {
                // The pressed map position goes to the route actions dialog.
                GeoPoint position = getWaypointAt(e, mapView);
                RouteDialogs.showRouteActions(activity, RouteController.this, position);
                return true;
            }

            // Returns false so the map still pans. Setting JustFollowLocation makes the next
            // single tap outside EDIT go back to following the location.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapView mapView)
            {
                tapMode = TapMode.JustFollowLocation;
                // Continue to process fling gesture
                return false;
            }


            // In EDIT mode a tap adds a waypoint where the finger was; in other modes it steps the
            // view cycle of advanceTapMode.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView)
            {
                GeoPoint position = getWaypointAt(e, mapView);
                if (getMode() == RouteMode.EDIT)
                {
                    addWaypoint(position);
                }
                else
                {
                    advanceTapMode(tapMode);
                }

                // Consume the touch event
                return true;
            }
        });
    }


    /**
     * Always returns false, so a tap on the route line is not claimed by the polyline and can
     * reach the other overlays.
     */
    private static boolean ignoreRouteTap(Polyline routeOverlay, MapView mapView, GeoPoint tapPoint)
    {
        return false;
    }

    /**
     * Only a non-null route with a non-zero id adds points; id 0 stands for a route that was never
     * stored.
     */
    private void loadWaypoints(RouteStore.Route route)
    {
        loadingRoute = true;
        if (route != null && route.getId() != 0)
        {
            for (GeoPoint geoPoint : route.getPoints())
            {
                addWaypoint(geoPoint);
            }
        }
        loadingRoute = false;
    }


    /**
     * Removes every Polyline and MarkerOverlay from the map's overlays; the gesture overlay and
     * other overlay types stay.
     */
    private void removeRouteOverlays()
    {
        for (Overlay overlay : map.getOverlayManager().overlays())
        {
            if (overlay instanceof Polyline)
            {
                map.getOverlayManager().remove(overlay);
            }
            else
            {
                if (overlay instanceof MarkerOverlay)
                {
                    map.getOverlayManager().remove(overlay);
                }
            }
        }
    }

    /**
     * The distance unit follows the speed unit chosen in the activity's wind settings.
     */
    private String formatDistance(double meters)
    {
        return DisplayFormat.formatDistance((float) meters, activity.windSettings.getSpeedUnit());
    }

    /**
     * Walks the waypoints in order, adding each leg length to a running sum, and writes that sum
     * into each marker's label and route distance. For example, with legs A to B of 1000 m and B
     * to C of 500 m, the labels read 0, 1000 and 1500 m and the total set is 1500. The returned
     * points are in route order for the polyline.
     */
    private List<GeoPoint> collectWaypoints()
    {
        double distance = 0;
        List<GeoPoint> points = new LinkedList<>();
        MarkerOverlay lastWaypoint = null;
        for (MarkerOverlay waypointOverlay : waypoints)
        {
            points.add(waypointOverlay.getPosition());
            if (lastWaypoint != null)
            {
                distance += lastWaypoint.distanceTo(waypointOverlay);
            }
            waypointOverlay.setTextIcon(formatDistance(distance));
            waypointOverlay.setRouteDistance(distance);
            lastWaypoint = waypointOverlay;
        }
        setDistance(distance);
        return points;
    }

    /**
     * With fewer than two waypoints the new one is appended. Otherwise it is placed next to its
     * nearest waypoint; since the test is <=, a tie goes to the later index. isCloser then decides
     * whether it goes before or after that waypoint.
     */
    private void insertWaypoint(MarkerOverlay waypointOverlay)
    {
        if (waypoints.size() < 2)
        {
            waypoints.add(waypointOverlay);
            return;
        }

        // Find nearest point
        double minDistance = Double.MAX_VALUE;
        int insert = 0;
        for (int pos = 0; pos < waypoints.size(); pos++)
        {
            double distance = waypointOverlay.distanceTo(waypoints.get(pos));
            if (distance <= minDistance)
            {
                minDistance = distance;
                insert = pos;
            }
        }
        // At the start, the point goes between waypoints 0 and 1 if it is closer to waypoint 1
        // than waypoint 0 is; otherwise it becomes the new start. For example, with waypoints at 0
        // m and 1000 m on a line, a point at -300 m is 1300 m from waypoint 1, which is not below
        // 1000, so it is inserted at index 0.
        if (insert == 0)
        {
            insert = isCloser(waypointOverlay, 0, 1) ? 1 : 0;
        }
        else if (insert == waypoints.size() - 1)
        {
            insert = isCloser(waypointOverlay, insert, insert - 1) ? insert : insert + 1;
        }
        else
        {
            // Example: waypoints at 0, 1000 and 2000 m, and a new point at 1200 m, so the nearest
            // is index 1. It is 1200 m from index 0, not closer than index 1's 1000 m, so
            // closerPrevious is false. It is 800 m from index 2, closer than 1000 m, so closerNext
            // is true. The results differ and closerPrevious is false, so it goes in at index 2.
            boolean closerPrevious = isCloser(waypointOverlay, insert, insert - 1);
            boolean closerNext = isCloser(waypointOverlay, insert, insert + 1);
            // Insert depending on whether the previous or next section is nearer
            insert = (closerPrevious == closerNext)
                    ? (waypointOverlay.distanceTo(waypoints.get(insert - 1)) < waypointOverlay.distanceTo(waypoints.get(insert + 1)) ? insert : insert + 1)
                    : closerPrevious ? insert : insert + 1;
        }
        waypoints.add(insert, waypointOverlay);
    }

    /**
     * Edit and Go reload the stored route id in the chosen mode. An unknown item returns false so
     * the activity can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.route_menu_route:
                RouteDialogs.showRouteChooser(activity);
                return true;
            case R.id.route_menu_edit:
                setRouteAndMode(getRouteId(), RouteMode.EDIT);
                return true;
            case R.id.route_menu_go:
                setRouteAndMode(getRouteId(), RouteMode.GO);
                return true;
            case R.id.route_menu_settings:
                RouteDialogs.showRouteSettings(activity);
                return true;
        }
        return false;
    }


    /**
     * Flipped once per GO location update; shouldShowInfo uses it to alternate two readouts
     * between fixes.
     */
    private boolean toggle = true;

    /**
     * Acts on the mode passed in, then sets the next one. The TapToPosition step animates to the
     * device location at half the map's maximum zoom over 1000 ms; for example a maximum of 20
     * gives zoom 10.
     */
    public void advanceTapMode(TapMode current)
    {
        switch (current)
        {
            case TapToRouteAndPosition:
                fitRouteToView(collectWaypoints(), true);
                tapMode = TapMode.TapToRoute;
                break;
            case TapToRoute:
                fitRouteToView(collectWaypoints(), false);
                tapMode = TapMode.TapToPosition;
                break;
            case TapToPosition:
                double delta = map.getMaxZoomLevel() / 2.0;
                map.getController().animateTo(map.getMyLocation(), delta, 1000L);
                tapMode = TapMode.TapToRouteAndPosition;
                activity.followMyLocation();
                break;
            case JustFollowLocation:
                activity.followMyLocation();
                tapMode = TapMode.TapToRouteAndPosition;
                break;
        }
    }

    /**
     * Reverses the waypoint order and saves, so the stored points and cumulative distances follow
     * the new direction. It zooms in while in EDIT and out otherwise, then re-applies the stored
     * mode to refresh menus and marker thresholds.
     */
    public void reverseRoute()
    {
        Collections.reverse(waypoints);
        saveRoute();
        if (getMode() == RouteMode.EDIT)
        {
            map.getController().zoomIn();
        }
        else
        {
            map.getController().zoomOut();
        }
        applyMode(getMode());
    }

    /**
     * Builds the route from the name shown on screen, the stored route id and the current
     * waypoints, with totalDistance set by collectWaypoints just before. When the store returns a
     * different id, that id is written to the preferences. A route still named "New Route" is also
     * relabeled; for example, a returned id of 7 shows "Route 7".
     */
    public void saveRoute()
    {
        RouteStore.Route route = new RouteStore.Route();
        route.setName(routeNameView.getText().toString());
        route.setId(getRouteId());
        route.setPoints(collectWaypoints());
        route.setDistance(totalDistance);
        final RouteStore.Route savedRoute = RouteStore.RouteStoreProvider.getInstance(activity).saveRoute(route);
        log.logDebug("Saving route: " + savedRoute);
        // If the route is newly created, we need to store the id and also change the route name
        if (savedRoute.getId() != getRouteId())
        {
            if ("New Route".equals(savedRoute.getName()))
            {
                routeNameView.setText("Route " + savedRoute.getId());
            }
            SharedPreferences.Editor prefsEdit = activity.getAppPreferences().edit();
            prefsEdit.putInt("SETTING_ROUTE_ID", savedRoute.getId());
            prefsEdit.apply();
        }
    }

    /**
     * SharedPreferences.apply updates the in-memory values at once, so a getMode call right after
     * this sees the new mode.
     */
    public void saveMode(RouteMode newMode)
    {
        // Remember the correct mode for us
        SharedPreferences.Editor prefsEdit = activity.getAppPreferences().edit();
        prefsEdit.putString("SETTING_MODE", newMode.name());
        prefsEdit.apply();
    }


    /**
     * Placeholder used when no route id is stored or the lookup returns null; only getName is
     * overridden, and the same instance is reused.
     */
    private final RouteStore.Route newRoute = new RouteStore.Route()
    {
        @Override
        public String getName()
        {
            return "New Route";
        }
    };

    /**
     * Falls back to the placeholder for id 0 or an unknown id, stores the route id and mode,
     * rebuilds the map state for the mode, then calls applyMode. It returns the route that was
     * actually used.
     */
    public RouteStore.Route setRouteAndMode(int routeId, RouteMode mode)
    {
        RouteStore.Route route = newRoute;
        // Load the new one
        if (routeId != 0)
        {
            route = RouteStore.RouteStoreProvider.getInstance(activity).getRoute(routeId);
            if (route == null)
            {
                route = newRoute;
            }
        }

        // GO on a route with no points turns into NONE; for example, choosing Go on an empty new
        // route shows the start screen.
        if (route.getPointCount() == 0 && mode == RouteMode.GO)
        {
            mode = RouteMode.NONE;
            clearRoute();
        }

        // The mode is stored before the switch because getMode() reads it back from the
        // preferences. Markers created in loadWaypoints take their zoom threshold from that
        // stored mode.
        SharedPreferences.Editor prefsEdit = activity.getAppPreferences().edit();
        prefsEdit.putInt("SETTING_ROUTE_ID", route.getId());
        prefsEdit.putString("SETTING_MODE", mode.name());
        prefsEdit.apply();
        log.logDebug("SetRouteAndMode: " + route.getId() + " " + mode.name());

        switch (mode)
        {
            default:
            case NONE:
                clearRoute();
                // NONE and EDIT reset the map to north-up.
                map.setMapOrientation(0);
                routeNameView.setText(activity.getText(R.string.route_new_route));
                break;
            case EDIT:
                routeNameView.setText(route.getName());
                setDistance(route.getDistance());
                map.setMapOrientation(0);
                clearRoute();
                loadWaypoints(route);
                // With tracking autostart on, editing stops tracking and GO starts it in cruising
                // mode.
                if (settings.isAutostartTracking())
                    activity.stopTracking();
                // The view is fitted only when the route has points; the GO branch relies on
                // fitRouteToView returning early for an empty list.
                if (route.getPointCount() > 0)
                {
                    map.setFollowingLocation(false);
                    fitRouteToView(route.getPoints(), false);
                }
                break;
            case GO:
                routeNameView.setText(route.getName());
                routeNameView.setEnabled(true);
                setDistance(route.getDistance());
                if (settings.isAutostartTracking())
                    activity.startTracking(TrackingManager.TrackingMode.CRUISING);
                clearRoute();
                loadWaypoints(route);
                fitRouteToView(route.getPoints(), false);
                break;
        }
        // Writes the mode again and sets titles, layouts and menu items to match.
        applyMode(mode);
        return route;
    }

    /**
     * Double tap switches from EDIT to GO and from any other mode to EDIT, and sets the next tap
     * to fit the route only. reverseRoute reads back the mode just stored by applyMode.
     */
    public void toggleEditMode()
    {
        if (getMode() == RouteMode.EDIT)
        {
            // Exit edit route mode and go to normal navigation
            tapMode = TapMode.TapToRoute;
            applyMode(RouteMode.GO);
        }
        else
        {
            // Enter edit route mode
            applyMode(RouteMode.EDIT);
            tapMode = TapMode.TapToRoute;
        }

        // Reverses the route, saves it and applies the current mode again
        reverseRoute();
    }

    /**
     * Menu visibility per mode: NONE shows route choice and settings; EDIT adds Go; GO adds Edit.
     * The route layout is hidden only in NONE, and the speed layout is hidden in EDIT and
     * otherwise follows isAnyNavigationShown.
     */
    public void applyMode(RouteMode routeMode)
    {
        saveMode(routeMode);

        switch (routeMode)
        {
            default:
            case NONE:
                // Go to start screen
                activity.setTitle(R.string.navigation);
                routeLayout.setVisibility(View.GONE);
                speedLayout.setVisibility(settings.isAnyNavigationShown() ? View.VISIBLE : View.GONE);
                setMenuItemVisible(R.id.route_menu_route, true);
                setMenuItemVisible(R.id.route_menu_edit, false);
                setMenuItemVisible(R.id.route_menu_go, false);
                setMenuItemVisible(R.id.route_menu_settings, true);
                break;
            case EDIT:
                // Edit route mode
                activity.setTitle(R.string.route_edit_route);
                routeLayout.setVisibility(View.VISIBLE);
                speedLayout.setVisibility(View.GONE);
                setMenuItemVisible(R.id.route_menu_route, true);
                setMenuItemVisible(R.id.route_menu_edit, false);
                setMenuItemVisible(R.id.route_menu_go, true);
                setMenuItemVisible(R.id.route_menu_settings, true);
                break;
            case GO:
                // Navigation mode
                activity.setTitle(R.string.navigation);
                routeLayout.setVisibility(View.VISIBLE);
                speedLayout.setVisibility(settings.isAnyNavigationShown() ? View.VISIBLE : View.GONE);
                setMenuItemVisible(R.id.route_menu_route, true);
                setMenuItemVisible(R.id.route_menu_edit, true);
                setMenuItemVisible(R.id.route_menu_go, false);
                setMenuItemVisible(R.id.route_menu_settings, true);
                break;
        }
        // Let the activity adjust its views to the mode
        activity.updateViewVisibility(routeMode);

        // Now pass the zoom level to the markers
        for (MarkerOverlay waypoint : waypoints)
        {
            // Markers get the last fitted zoom and whether EDIT is active, because their zoom
            // threshold depends on both.
            waypoint.setZoomThreshold(zoomLevel, getMode() == RouteMode.EDIT);
        }

    }

    /**
     * Recomputes distances and labels and fits the view to the route without the device position.
     */
    public void refreshRoute()
    {
        fitRouteToView(collectWaypoints(), false);
    }

    /**
     * Creates the route line on first use, adds a draggable marker at the point and places it in
     * the list. While loading it keeps the stored order; otherwise it is placed near its closest
     * waypoint and the route is saved.
     */
    public void addWaypoint(GeoPoint geoPoint)
    {
        if (routeOverlay == null)
        {
            routeOverlay = new Polyline(map);
            routeOverlay.setInfoWindow(null);
            routeOverlay.getPaint().setStrokeWidth(settings.getLineSize());
            routeOverlay.getPaint().setColor(MarkerOverlay.DEFAULT_COLOR);
            map.getOverlayManager().add(routeOverlay);
            // The line's click listener ignores taps, leaving them to the map gesture handling.
            routeOverlay.setOnClickListener(RouteController::ignoreRouteTap);
        }

        // Create new marker, swap order if necessary
        MarkerOverlay waypointOverlay = new MarkerOverlay(map, geoPoint, settings.getFontSize(), settings.getLineSize());
        // A new marker takes the zoom of the last fit and the current EDIT state, like the markers
        // set in fitRouteToView and applyMode.
        waypointOverlay.setZoomThreshold(zoomLevel, getMode() == RouteMode.EDIT);
        // Centres the marker on its point.
        waypointOverlay.setAnchor(0.5f, 0.5f);
        waypointOverlay.setDraggable(true);
        waypointOverlay.setDragOffset(5f);
        waypointOverlay.setOnMarkerDragListener(new Marker.OnMarkerDragListener()
        {
            @Override
            public void onMarkerDragStart(Marker markerOverlay)
            {
                // Dragging outside EDIT stores EDIT first, so that reverseRoute's applyMode
                // switches the screen into edit mode.
                if (getMode() != RouteMode.EDIT)
                {
                    saveMode(RouteMode.EDIT);
                    reverseRoute();
                }
            }

            @Override
            public void onMarkerDrag(Marker markerOverlay)
            {
                // While dragging, the line and distance labels follow the marker; nothing is saved
                // until the drag ends.
                routeOverlay.setPoints(collectWaypoints());
            }

            @Override
            public void onMarkerDragEnd(Marker markerOverlay)
            {
                log.logDebug("Marker=" + markerOverlay);
                routeOverlay.setPoints(collectWaypoints());
                saveRoute();
                map.invalidate();
            }
        });
        waypointOverlay.setOnMarkerClickListener(this::onWaypointTouch);
        // Latitude and longitude on two lines form the info window text shown by a tap outside
        // EDIT.
        waypointOverlay.setTitle(DisplayFormat.formatCoordinate(geoPoint.getLatitude(), DisplayFormat.CoordinateAxis.LAT) + "\n" + DisplayFormat.formatCoordinate(geoPoint.getLongitude(), DisplayFormat.CoordinateAxis.LNG));
        map.getOverlayManager().add(waypointOverlay);

        if (loadingRoute)
        {
            // While loading, keep the stored order
            waypoints.add(waypointOverlay);
        }
        else
        {
            // The nearest-neighbour placement needs at least two existing waypoints; before that,
            // points are appended in tap order.
            insertWaypoint(waypointOverlay);
        }
        // Rebuilds the line, labels and total in both cases; only user edits are saved, since
        // loaded points are already stored.
        routeOverlay.setPoints(collectWaypoints());
        if (!loadingRoute)
        {
            saveRoute();
        }

        // Trigger redraw
        map.refreshLocationOverlay();
        map.invalidate();
    }

    /**
     * When the two settings differ, the second one decides and stays fixed. When they are equal,
     * the result alternates with toggle on each fix. For example, distance display on and
     * next-waypoint distance off always returns false, so the total is shown; both on alternates
     * between next waypoint and total.
     */
    private boolean shouldShowInfo(boolean ifDifferent, boolean currentState)
    {
        if (ifDifferent != currentState)
        {
            return currentState;
        }

        return toggle;
    }


    /**
     * True when the new point is nearer to waypoint other than waypoint current is, meaning it
     * lies inside the reach of that leg.
     */
    private boolean isCloser(MarkerOverlay from, int current, int other)
    {
        return from.distanceTo(waypoints.get(other)) < waypoints.get(current).distanceTo(waypoints.get(other));
    }


    /**
     * Does nothing outside GO mode. With heading-up on and the map following the location, the map
     * turns so the course points up; for example, a bearing of 90 degrees gives an orientation of
     * 270.
     */
    public void onLocationChanged(Location location)
    {
        if (getMode() == RouteMode.GO)
        {
            if (settings.isRouteHeadingUp() && map.isFollowingLocation())
            {
                // In navigation mode, rotate to the new course
                map.setMapOrientation(360.0f - location.getBearing());
            }

            // Uses the map's location and falls back to the fix itself when the map has none yet.
            GeoPoint myPosition = map.getMyLocation();
            if (myPosition == null)
            {
                myPosition = new GeoPoint(location);
            }
            // Search for the next waypoint
            MarkerOverlay nextWaypoint = null;
            MarkerOverlay previousWaypoint = null;
            // Picks the nearest waypoint; with strict <, a tie keeps the earlier one.
            for (MarkerOverlay waypoint : waypoints)
            {
                // Try to select the nearest waypoint
                if (nextWaypoint == null || waypoint.distanceTo(myPosition) < nextWaypoint.distanceTo(myPosition))
                {
                    nextWaypoint = waypoint;
                }
            }
            if (nextWaypoint != null)
            {
                final int nextIndex = waypoints.indexOf(nextWaypoint);
                if (nextIndex > 0)
                {
                    previousWaypoint = waypoints.get(nextIndex - 1);
                }
                // Fall back to the previous waypoint depending on the leg length and our distance to it
                if (previousWaypoint != null && previousWaypoint.distanceTo(nextWaypoint) > previousWaypoint.distanceTo(myPosition) * 4 / 5)
                {
                    nextWaypoint = previousWaypoint;
                }
            }

            if (nextWaypoint != null)
            {
                String nextString;
                // Chooses between the distance to the target waypoint and the remaining total,
                // with a blue border marking the waypoint distance.
                if (shouldShowInfo(settings.isDisplayNavigationDistance(), settings.isDistanceNextWaypoint()))
                {
                    float distance = (float) nextWaypoint.distanceTo(myPosition);
                    nextString = formatDistance(distance) + " " + activity.getString(R.string.waypoint);
                    setViewBackground(activity.routeDistanceView, R.drawable.blue_border);
                }
                else
                {
                    // This adds the route distance up to that waypoint, set in collectWaypoints, to
                    // our distance to it.
                    double total = nextWaypoint.getRouteDistance() + nextWaypoint.distanceTo(myPosition);
                    nextString = formatDistance(total) + " " + activity.getString(R.string.total);
                    setViewBackground(activity.routeDistanceView, R.drawable.border);
                }

                // Now update the view
                String[] split = nextString.split(" ", 2);
                if (split.length == 2)
                {
                    activity.routeDistanceView.setValueAndLabel(split[0], split[1]);
                }
                else
                {
                    activity.routeDistanceView.setValueAndLabel(nextString, "");
                }

                // Different handling by Bearing/Heading depending on mode
                float heading = (float) myPosition.bearingTo(nextWaypoint.getPosition());

                // When chosen, the primary view shows the course to the waypoint with a degree
                // sign.
                if (shouldShowInfo(settings.isDisplayNavigationHeading(), settings.isDisplayNavigationRoute()))
                {
                    activity.getPrimarySpeedView().setValueAndLabel(DisplayFormat.formatInteger(heading) + "\u00B0", activity.getString(R.string.route_route_course));
                    setViewBackground(activity.getPrimarySpeedView(), R.drawable.blue_border);
                }
                else
                {
                    setViewBackground(activity.getPrimarySpeedView(), R.drawable.border);
                }

                if (shouldShowInfo(settings.isDisplayNavigationSpeed(), settings.isDisplayNavigationVmg()))
                {
                    // VMG is computed from the fix's bearing and speed toward the course rounded
                    // to whole degrees, and shown in the chosen speed unit.
                    float vmg = VmgView.computeVmg(location.getBearing(), location.getSpeed(), Math.round(heading));
                    activity.getSecondarySpeedView().setValueAndLabel(DisplayFormat.formatSpeed(vmg, activity.windSettings.getSpeedUnit()), activity.getString(R.string.title_viewVmg));
                    setViewBackground(activity.getSecondarySpeedView(), R.drawable.blue_border);
                }
                else
                {
                    setViewBackground(activity.getSecondarySpeedView(), R.drawable.border);
                }
            }
            // Flipped even when no waypoint is found, so the alternation continues with the next
            // fix.
            toggle = !toggle;
        }
    }

    /**
     * Removes the line and every marker from the map and empties the list. It leaves the stored
     * route and the preferences unchanged.
     */
    public void clearRoute()
    {
        if (routeOverlay != null)
        {
            map.getOverlayManager().remove(routeOverlay);
            routeOverlay = null;
        }
        for (MarkerOverlay waypoint : waypoints)
        {
            map.getOverlayManager().remove(waypoint);
        }
        waypoints.clear();
    }

    /**
     * After deleting from the store, it shows a short toast and resets to NONE with no route id.
     */
    public void deleteRoute(int id)
    {
        RouteStore.RouteStoreProvider.getInstance(activity).deleteRoute(id);
        Toast.makeText(activity, R.string.route_deleted, Toast.LENGTH_SHORT).show();
        setRouteAndMode(0, RouteMode.NONE);
    }


    /**
     * The mode defaults to NONE when nothing is stored; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    public RouteMode getMode()
    {
        return RouteMode.valueOf(activity.getAppPreferences().getString("SETTING_MODE", RouteMode.NONE.name()));
    }

    /**
     * Returns the first waypoint, or the map's location when there are no waypoints; that location
     * can be null, as the null checks elsewhere show.
     */
    public GeoPoint getStartPosition()
    {
        if (waypoints == null || waypoints.isEmpty())
        {
            return map.getMyLocation();
        }
        return waypoints.get(0).getPosition();
    }

    /**
     * 0 means no stored route.
     */
    public int getRouteId()
    {
        return activity.getAppPreferences().getInt("SETTING_ROUTE_ID", 0);
    }

    /**
     * Runs only for the first menu. It restores the saved route and mode now that
     * setMenuItemVisible can reach the items. It then forwards the last known map location so the
     * GO readouts fill in before the next fix.
     */
    public void onMenuCreated(Menu menu)
    {
        if (optionsMenu == null)
        {
            this.optionsMenu = menu;
            // Set menu state as the saved settings require
            setRouteAndMode(getRouteId(), getMode());

            // Pass on the current location
            GeoPoint myLocation = map.getMyLocation();
            if (myLocation != null)
            {
                activity.onLocationChanged(NotificationHelper.toLocation(myLocation));
            }

        }
    }
}
