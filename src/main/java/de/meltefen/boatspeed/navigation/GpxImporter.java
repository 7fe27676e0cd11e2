/*
 * Turns a GPX file handed to the navigation activity by its intent into a saved route and starts
 * navigating it. importFromIntent checks the intent's data and MIME type, and importGpx parses the
 * stream and names the route from the metadata. From waypoints, track points and route points it
 * keeps whichever list has the most points. The chosen list is thinned to 70 points and saved
 * through RouteStore, and the saved route's id goes to the activity's RouteController in GO mode.
 * Parse or I/O failures end in an error toast.
 */
package de.meltefen.boatspeed.navigation;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.ui.Logger;

import de.meltefen.boatspeed.R;

import gpx.GpxParser;

import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import gpxdata.GpxData;
import gpxdata.GpxMetadata;
import gpxdata.GpxPoint;
import gpxdata.GpxRoute;
import gpxdata.GpxRoutePoint;
import gpxdata.GpxRouteSegment;
import gpxdata.GpxTrack;
import gpxdata.GpxTrackPoint;
import gpxdata.GpxWaypoint;

import org.osmdroid.util.GeoPoint;

// import gpx routes handed to the activity by an intent
public class GpxImporter {
    private static Logger LOG = new Logger(GpxImporter.class);

    /**
     * Always returns true. Only intents carrying a URI and a MIME type containing gpx are
     * imported.
     */
    static public boolean importFromIntent(NavigationActivity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            String contentType = intent.getType();
            if (uri != null
                    && contentType != null
                    && contentType.contains("gpx")) {
                importGpx(activity, uri);
                // Clearing data and type stops the same intent from being imported again, since
                // the activity calls this on every onStart.
                intent.setData(null);
                intent.setType(null);
            }
        }
        return true;
    }

    static private void importGpx(NavigationActivity activity, Uri uri) {
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            GpxParser gpxParser = new GpxParser();
            GpxData gpxData = gpxParser.parse(inputStream);
            // A null parse result is dropped without any message.
            if (gpxData != null) {
                RouteStore.Route route = new RouteStore.Route();

                applyMetadata(route, gpxData);

                List<GeoPoint> points = collectWaypoints(gpxData);
                List<GeoPoint> trackPoints = collectTrackPoints(gpxData);

                // take origin data with more geo points
                if (trackPoints.size() > points.size()) {
                    // Strictly greater, so on equal counts waypoints win over track points and
                    // track points over route points: 5 waypoints and 5 track points keep the
                    // waypoints.
                    points = trackPoints;
                }

                List<GeoPoint> routePoints = collectRoutePoints(gpxData);
                if (routePoints.size() > points.size()) {
                    points = routePoints;
                }

                if (points.size() > 0) {
                    // don't import all origin points : reduce to approx max 70
                    // coordinates
                    int index = 1;
                    // Each removal is followed by a step of 2, which skips one survivor: from
                    // p0..p9 it removes p1, then p4, then p7, so each pass keeps two of three
                    // points. Index 0 is never removed, so the start point stays, and the loop
                    // ends at exactly 70 points.
                    while (points.size() > 70) {
                        points.remove(index);
                        index = index + 2;
                        if (index >= points.size()) {
                            // Starts another pass from the front once the step runs past the end
                            // of the list.
                            index = 1;
                        }
                    }
                    route.setPoints(points);

                    RouteStore.Route persistedRoute = RouteStore.RouteStoreProvider.getInstance(activity).saveRoute(route);
                    // Uses the id of the route returned by saveRoute, not the unsaved object built
                    // above.
                    activity.routeController.setRouteAndMode(persistedRoute.getId(), RouteController.RouteMode.GO);

                } else {
                    // None of the three sources held any point.
                    Toast.makeText(activity, R.string.track_no_data, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            LOG.logException(e, e);
            Toast.makeText(activity, R.string.error_gpx_import, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Concatenates the points of all tracks in list order; a null or empty track list gives an
     * empty list.
     */
    static private List<GeoPoint> collectTrackPoints(GpxData gpxData) {
        List<GpxTrack> tracks = gpxData.getTracks();
        List<GeoPoint> points = new LinkedList<>();
        if (tracks != null && tracks.size() > 0) {
            for (GpxTrack track : tracks) {
                for (GpxTrackPoint point : track.getPoints()) {
                    points.add(toGeoPoint(point));
                }
            }
        }
        return points;
    }

    /**
     * Flattens routes and their segments in order; a null or empty route list gives an empty list.
     */
    static private List<GeoPoint> collectRoutePoints(GpxData gpxData) {
        List<GpxRoute> routes = gpxData.getRoutes();
        List<GeoPoint> points = new LinkedList<>();
        if (routes != null && routes.size() > 0) {
            for (GpxRoute route : routes) {
                for (GpxRouteSegment segment : route.getSegments()) {
                    for (GpxRoutePoint point : segment.getPoints()) {
                        points.add(toGeoPoint(point));
                    }
                }
            }
        }
        return points;
    }

    static private List<GeoPoint> collectWaypoints(GpxData gpxData) {
        List<GpxWaypoint> wayPoints = gpxData.getWaypoints();
        List<GeoPoint> points = new LinkedList<>();
        if (wayPoints != null && wayPoints.size() > 0) {
            for (GpxWaypoint wayPoint : wayPoints) {
                points.add(toGeoPoint(wayPoint));
            }
        }
        return points;
    }

    private static GeoPoint toGeoPoint(GpxPoint point) {
        return new GeoPoint(
                point.getLatitude().doubleValue(),
                point.getLongitude().doubleValue());
    }

    private static void applyMetadata(RouteStore.Route route, GpxData gpxData) {
        GpxMetadata meta = gpxData.getMetadata();
        // Falls back to a fixed name and to the current time when the GPX metadata has no name or
        // no time.
        route.setName(meta.getName() != null ? meta.getName() : "Imported Route");
        route.setModifiedDate(meta.getTime() != null ? meta.getTime().toDate() : new Date());
    }
}
