/*
 * Holds the content of one GPX document: a metadata object that can be replaced and starts empty,
 * plus final lists of waypoints, routes and tracks that start empty and are filled in place. The
 * getters return those same live objects, not copies.
 */
package gpxdata;

import java.util.ArrayList;
import java.util.List;

/** Content of a GPX file. */
public class GpxData {
    public GpxMetadata metadata = new GpxMetadata();
    public final List<GpxWaypoint> waypoints = new ArrayList<>();
    public final List<GpxRoute> routes = new ArrayList<>();
    public final List<GpxTrack> tracks = new ArrayList<>();

    /** @return the metadata element, empty if the file has none. */
    public GpxMetadata getMetadata() {
        return metadata;
    }

    public List<GpxWaypoint> getWaypoints() {
        return waypoints;
    }

    public List<GpxRoute> getRoutes() {
        return routes;
    }

    public List<GpxTrack> getTracks() {
        return tracks;
    }
}
