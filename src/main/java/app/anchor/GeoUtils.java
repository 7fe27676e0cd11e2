/*
 * Computes the point reached by going a distance in metres from a start point along a compass
 * bearing in degrees, treating the Earth as a sphere.
 */
package app.anchor;

import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.api.IGeoPoint;

public class GeoUtils {

    public static GeoPoint destinationPoint(IGeoPoint loc, double distanceMeter, double angleDegrees) {
        double R = 6371009; // Earth's radius in m
        // Angular distance in radians, for example 6371 m gives about 0.001.
        double d = distanceMeter/R;
        double brng = toRadians(angleDegrees);
        double lat1 = toRadians(loc.getLatitude());
        double lon1 = toRadians(loc.getLongitude());

        double sinLat2 = Math.sin(lat1)*Math.cos(d) +
                Math.cos(lat1)*Math.sin(d)*Math.cos(brng);
        double lat2 = Math.asin(sinLat2);
        // atan2 keeps the longitude change within -π..π, but the sum with lon1 is not wrapped, so
        // the result may leave the -180..180 range.
        double lon2 = lon1 + Math.atan2(Math.sin(d)*Math.cos(lat1)*Math.sin(brng),
                Math.cos(d)-Math.sin(lat1)*sinLat2);
        return new GeoPoint(toDegrees(lat2), toDegrees(lon2));

    }
}
