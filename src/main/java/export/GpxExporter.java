/*
 * Writes stored tracks as a GPX 1.1 document to a PrintStream: a header, metadata with the export
 * time, one track holding one segment per start date, then the closing tag. exportGpx stores the
 * stream and speed unit in fields first, because the private writers read them.
 */
package export;

import android.database.Cursor;

import app.ui.DisplayFormat;

import de.meltefen.boatspeed.tracking.TrackDatabase;

import java.io.PrintStream;
import java.util.Date;
import java.util.List;

/**
 * XML encoder for the GPX data format.
 */
public class GpxExporter {
    private final TrackDatabase trackDb;
    private PrintStream out = null;
    /**
     * Speed unit for the description text; exportGpx sets it before any segment is written.
     */
    private int displayUnit;


    public GpxExporter(TrackDatabase trackDb) {
        this.trackDb = trackDb;
    }

    private void writeFooter() {
        out.print("</gpx>");
    }

    private void writeMetadata() {
        out.print("  <metadata>\n");
        out.print("    <link href=\"https://sailing-app.example\">\n");
        out.print(String.format("      <text>Boatspeed %s</text>\n", "1.12.0"));
        out.print("    </link>\n");
        // The metadata time is the moment of export, not the time of any track point.
        String d = DisplayFormat.formatIsoDateTime(new Date());
        out.print("    <time>" + d + "</time>\n");
        out.print("  </metadata>\n");
    }

    /**
     * Write a complete track segment, filling it with all track points from start to stop.
     *
     * @param track start date identifying the track
     */
    private void writeTrackSegment(Date track) {
        // The segment is opened and closed even when the cursor is null, which leaves an empty
        // segment for that track.
        out.print("<trkseg>\n");
        final Cursor cursor = trackDb.getTrackingData(track);
        if (cursor != null) {
            final int geoLatIdx = cursor.getColumnIndex("lat");
            final int geoLngIdx = cursor.getColumnIndex("lng");
            final int timestampIdx = cursor.getColumnIndex("timestamp");
            final int speedIdx = cursor.getColumnIndex("speed");
            final int bearingIdx = cursor.getColumnIndex("bearing");
            final int heelingIdx = cursor.getColumnIndex("heeling");
            final int commentIdx = cursor.getColumnIndex("comment");

            while (cursor.moveToNext()) {
                Date timestamp = new Date(cursor.getLong(timestampIdx));
                // speed, bearing and heeling have no element in the GPX format,
                // so we add that information to the "description" field
                final String details = DisplayFormat.formatSpeedWithUnit(cursor.getDouble(speedIdx), displayUnit) + " "
                        + cursor.getString(bearingIdx) + "° "
                        + CursorFloats.readFloatOrEmpty(cursor, heelingIdx);
                // Latitude and longitude are passed on as the stored strings, without formatting.
                writeTrackPoint(
                        cursor.getString(geoLatIdx),
                        cursor.getString(geoLngIdx),
                        DisplayFormat.formatIsoDateTime(timestamp),
                        DisplayFormat.sanitize(cursor.getString(commentIdx)),
                        details);
            }
            cursor.close();
        }
        out.print("</trkseg>\n");
    }

    private void writeHeader() {
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
        out.print("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"BoatSpeed\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
    }

    private void writeTrackPoint(String lat, String lng, String timestamp, String comment, String details) {
        String pt = "      <trkpt lat=\"" + lat + "\" lon=\"" + lng + "\">\n";
        pt += "           <time>" + timestamp + "</time>\n";
        // The name element is added only for a non-empty comment, while the description is always
        // written, even when its heeling part is empty.
        if (comment != null && comment.length() > 0) {
            pt += "           <name>" + comment + "</name>\n";
        }
        pt += "           <desc>" + details + "</desc>\n";
        pt += "        </trkpt>\n";
        out.print(pt);
    }

    /**
     * An empty track list still gives a complete document with an empty track.
     */
    public void exportGpx(List<Date> tracklist, PrintStream out, int displayUnit) {
        this.out = out;
        this.displayUnit = displayUnit;
        writeHeader();
        writeMetadata();
        // All tracks share one trk element, so each date becomes a separate trkseg in the order of
        // the list.
        out.print("<trk>\n");
        for (Date track : tracklist) {
            writeTrackSegment(track);
        }
        out.print("</trk>\n");
        writeFooter();
        // Flushes once, after the closing tag; nothing is flushed between segments.
        out.flush();
    }
}
