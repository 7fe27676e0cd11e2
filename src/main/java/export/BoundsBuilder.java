package export;

import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * BoundsBuilder keeps track of the min and max latitude and longitude of a list of GeoPoints.
 * <p>
 * For a single point, the bounding box returned by toBoundingBox is widened by 0.01 degrees
 * on each side.
 * <p>
 * If no points or no valid area are included, the object returns the default bounding box
 * from 80 degrees north to 80 degrees south and from 10 degrees west to 10 degrees east.
 */
public class BoundsBuilder {
    /**
     * The limits start inverted, so the first included point sets all four of them.
     */
    private double maxLat = -90.0;
    private double minLat = 90.0;
    private double minLon = 180.0;
    private double maxLon = -180.0;
    /**
     * Arguments are in the order north, east, south, west, as in the constructions below.
     */
    private final BoundingBox defaultBounds = new BoundingBox(80, 10, -80, -10);

	private int pointCount = 0;

	/**
	 * Includes all GeoPoints of a list.
	 * @param geoPoints List of GeoPoints that will be counted in for a Bounding Box
	 * @return this BoundsBuilder with all points included.
	 */
	public BoundsBuilder includeAll(List<GeoPoint> geoPoints) {
        // A null list is ignored, and the builder is still returned for chaining.
        if (geoPoints != null) {
            for (GeoPoint entry : geoPoints)
                include(entry);
        }
        return this;
	}

	/*
	 * Change bounding box information for one specific geoPoint
	 */
    public void include(IGeoPoint geoLoc) {
        if (geoLoc.getLatitude() > this.maxLat) {
			this.maxLat = geoLoc.getLatitude();
        }
        if (geoLoc.getLongitude() > this.maxLon) {
			this.maxLon = geoLoc.getLongitude();
        }
        if (geoLoc.getLatitude() < this.minLat) {
			this.minLat = geoLoc.getLatitude();
        }
        if (geoLoc.getLongitude() < this.minLon) {
			this.minLon = geoLoc.getLongitude();
        }

		// Every call counts, including duplicate points, so two identical points count as two.
		pointCount++;
    }

	public BoundingBox toBoundingBox() {
		// For one point at latitude 50 and longitude 8, the box runs from 49.99 to 50.01 and from
		// 7.99 to 8.01.
		if (pointCount == 1) {
			return new BoundingBox(this.maxLat + 0.01, this.maxLon + 0.01, this.minLat - 0.01, this.minLon - 0.01 );
		} else if (pointCount < 1) {
			return defaultBounds;
        } else if (this.maxLat <= this.minLat || this.maxLat >= 90 || this.minLat <= -90) {
            return defaultBounds;
        } else if (this.maxLon <= this.minLon || this.maxLon >= 180 || this.minLon <= -180) {
            return defaultBounds;
        } else {
            return new BoundingBox(this.maxLat, this.maxLon, this.minLat, this.minLon);
        }
	}
}
