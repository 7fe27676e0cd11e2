/*
 * Holds a route segment's points in list order, in a final list that callers fill directly.
 */
package gpxdata;

import java.util.ArrayList;
import java.util.List;

/** The points of a rte element. */
public class GpxRouteSegment {
    public final List<GpxRoutePoint> points = new ArrayList<>();

    public List<GpxRoutePoint> getPoints() {
        return points;
    }
}
