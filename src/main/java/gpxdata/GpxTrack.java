/*
 * Keeps a track's points as one flat list with no segment boundaries, filled in place.
 */
package gpxdata;

import java.util.ArrayList;
import java.util.List;

/** A trk element with the points of all its segments. */
public class GpxTrack {
    public final List<GpxTrackPoint> points = new ArrayList<>();

    public List<GpxTrackPoint> getPoints() {
        return points;
    }
}
