/*
 * Groups a route's points into segments held in one final list, empty until filled in place.
 */
package gpxdata;

import java.util.ArrayList;
import java.util.List;

/** A rte element; its points form one segment. */
public class GpxRoute {
    public final List<GpxRouteSegment> segments = new ArrayList<>();

    public List<GpxRouteSegment> getSegments() {
        return segments;
    }
}
