/*
 * Writes stored tracks as CSV to a PrintStream: a quoted header row, then one quoted row per
 * tracking point, with a running distance that restarts at zero for each track. exportCsv sets the
 * shared output stream before anything else, because every private writer prints to it.
 */
package export;

import android.database.Cursor;

import app.ui.DisplayFormat;
import app.ui.NotificationHelper;

import de.meltefen.boatspeed.tracking.TrackDatabase;

import java.io.PrintStream;
import java.util.Date;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class CsvExporter {
    private final TrackDatabase trackDb;
    /**
     * Set on each call of exportCsv and used by every write helper; it is null until the first
     * call.
     */
    private PrintStream out = null;

    public CsvExporter(TrackDatabase trackDb) {
        this.trackDb = trackDb;
    }

    /**
     * The nine header columns are in the same order as the fields of each row, and the speed
     * column names the unit chosen by displayUnit.
     */
    private void writeHeader(int displayUnit) {
        writeField("Date");
        writeSeparator();
        writeField("Timestamp");
        writeSeparator();
        writeField("Latitude");
        writeSeparator();
        writeField("Longitude");
        writeSeparator();
        writeField("Speed " + DisplayFormat.speedUnit(displayUnit));
        writeSeparator();
        writeField("Bearing");
        writeSeparator();
        writeField("Heeling");
        writeSeparator();
        writeField("Distance m");
        writeSeparator();
        writeField("Label");
    }

    private void writeSeparator() {
        out.print(",");
    }

    /**
     * Deletes any double quotes inside the value so it cannot end its field early, and turns the
     * degree sign into a hyphen, so 12°"N is written as "12-N".
     */
    private void writeField(String string) {
        out.print("\"");
        out.print(string.replaceAll("\"", "").replaceAll("\u00b0", "-"));
        out.print("\"");
    }

    public void exportCsv(List<Date> tracklist, PrintStream out, int displayUnit) {
        this.out = out;
        writeHeader(displayUnit);
        for (Date track : tracklist) {
            final Cursor cursor = trackDb.getTrackingData(track);
            if (cursor != null) {
                final int geoLatIdx = cursor.getColumnIndex("lat");
                final int geoLngIdx = cursor.getColumnIndex("lng");
                final int timestampIdx = cursor.getColumnIndex("timestamp");
                final int speedIdx = cursor.getColumnIndex("speed");
                final int bearingIdx = cursor.getColumnIndex("bearing");
                final int heelingIdx = cursor.getColumnIndex("heeling");
                final int commentIdx = cursor.getColumnIndex("comment");

                float distance;
                GeoPoint prevpt = null;
                GeoPoint pt;
                distance = 0;

                while (cursor.moveToNext()) {
                    // Each row starts with a line break instead of ending with one, so the header
                    // is closed by the first row and there is no trailing newline.
                    out.print("\n");
                    pt = new GeoPoint(cursor.getDouble(geoLatIdx), cursor.getDouble(geoLngIdx));
                    // prevpt is reset for each track, so the first point of every track starts at
                    // zero and each later point adds its distance from the point before.
                    if (prevpt != null) {
                        distance += NotificationHelper.distanceBetween(prevpt, pt)[0];
                    } else {
                        // new segment, start counting distance from zero
                        distance = 0;
                    }
                    prevpt = pt;
                    // The timestamp column is written twice: once as an ISO date-time built from
                    // its long value, then as the raw stored string.
                    writeField(DisplayFormat.formatIsoDateTime(new Date(cursor.getLong(timestampIdx))));
                    writeSeparator();
                    writeField(cursor.getString(timestampIdx));
                    writeSeparator();
                    writeField(DisplayFormat.formatCoordinate(cursor.getDouble(geoLatIdx), DisplayFormat.CoordinateAxis.LAT));
                    writeSeparator();
                    writeField(DisplayFormat.formatCoordinate(cursor.getDouble(geoLngIdx), DisplayFormat.CoordinateAxis.LNG));
                    writeSeparator();
                    writeField(DisplayFormat.formatAbsSpeed(cursor.getDouble(speedIdx), displayUnit));
                    writeSeparator();
                    writeField(cursor.getString(bearingIdx));
                    writeSeparator();
                    writeField(CursorFloats.readFloatOrEmpty(cursor, heelingIdx));
                    writeSeparator();
                    writeField(DisplayFormat.formatInteger(distance));
                    writeSeparator();
                    writeField(DisplayFormat.sanitize(cursor.getString(commentIdx)));
                }
                cursor.close();
            }
            // Flushes after every track, including a track whose cursor is null and so adds no
            // rows.
            out.flush();
        }
    }
}
