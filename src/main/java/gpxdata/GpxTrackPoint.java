package gpxdata;

/** A trkpt element. */
public class GpxTrackPoint extends GpxPoint {
}
