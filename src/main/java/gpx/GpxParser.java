/*
 * Walks the XML once with a pull parser and dispatches on each start tag. Metadata is read by a
 * nested loop; points take only their lat and lon attributes. Route and track points are appended
 * to the most recently opened route or track. Elements not in the switch, including the children
 * of points, are passed over by the main loop.
 */
package gpx;

import android.util.Xml;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

import gpxdata.GpxData;
import gpxdata.GpxMetadata;
import gpxdata.GpxPoint;
import gpxdata.GpxRoute;
import gpxdata.GpxRoutePoint;
import gpxdata.GpxRouteSegment;
import gpxdata.GpxTrack;
import gpxdata.GpxTrackPoint;
import gpxdata.GpxWaypoint;

/**
 * Reads the waypoints, routes, tracks and metadata of a GPX file. Other elements are skipped.
 */
public class GpxParser {

    public GpxData parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, names are compared as written, prefix included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        GpxData data = new GpxData();
        GpxTrack track = null;
        GpxRouteSegment routePoints = null;
        // Only start tags matter here; text and end tags are skipped.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "metadata":
                    // readMetadata consumes everything up to the closing metadata tag, so its
                    // children never reach this switch.
                    data.metadata = readMetadata(parser);
                    break;
                case "wpt":
                    data.waypoints.add(readPoint(parser, new GpxWaypoint()));
                    break;
                case "rte":
                    GpxRoute route = new GpxRoute();
                    // Each route gets exactly one segment, which collects all its rtept elements.
                    routePoints = new GpxRouteSegment();
                    route.segments.add(routePoints);
                    data.routes.add(route);
                    break;
                case "rtept":
                    routePoints.points.add(readPoint(parser, new GpxRoutePoint()));
                    break;
                case "trk":
                    track = new GpxTrack();
                    data.tracks.add(track);
                    break;
                case "trkpt":
                    // Points from every trkseg of a track go into the track's single list, in
                    // document order.
                    track.points.add(readPoint(parser, new GpxTrackPoint()));
                    break;
                default:
                    break;
            }
        }
        return data;
    }

    private static Double readCoordinate(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A missing attribute gives null; a non-numeric one throws NumberFormatException.
        return value == null ? null : Double.valueOf(value);
    }

    private static <P extends GpxPoint> P readPoint(XmlPullParser parser, P point) {
        point.latitude = readCoordinate(parser, "lat");
        point.longitude = readCoordinate(parser, "lon");
        return point;
    }

    private static GpxMetadata readMetadata(XmlPullParser parser) throws XmlPullParserException, IOException {
        GpxMetadata metadata = new GpxMetadata();
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            // Only direct children count: in
            // <metadata><author><name>A</name></author><name>Trip</name></metadata> the name
            // becomes Trip.
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                if ("name".equals(parser.getName())) {
                    // nextText leaves the parser on the name end tag at depth+1, so the loop
                    // carries on.
                    metadata.name = parser.nextText();
                } else if ("time".equals(parser.getName())) {
                    // The text is parsed as an ISO 8601 date-time; any other format throws.
                    metadata.time = DateTime.parse(parser.nextText());
                }
            }
        }
        return metadata;
    }
}
