package gpxdata;

/** A wpt element. */
public class GpxWaypoint extends GpxPoint {
}
