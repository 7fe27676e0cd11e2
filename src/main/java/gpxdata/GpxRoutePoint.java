package gpxdata;

/** A rtept element. */
public class GpxRoutePoint extends GpxPoint {
}
