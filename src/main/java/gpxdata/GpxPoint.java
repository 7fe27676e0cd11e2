/*
 * Base of waypoint, route and track points; the boxed coordinates let a missing value stay null
 * instead of becoming zero.
 */
package gpxdata;

/** A point of a GPX file; latitude or longitude is null where its attribute is missing. */
public class GpxPoint {
    public Double latitude;
    public Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
