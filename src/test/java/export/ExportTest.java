/*
 * Robolectric tests of the track map's export, backup and restore against a TrackDatabase filled
 * in setUp. The data is two fixes on 1 May and one on 2 May, with a comment on the first and a
 * heeling value on the second. DocumentFiles is registered as the "docs" provider, and the tests
 * read each exported file back from the app's cache directory under the name it was given. The
 * backup tests answer the picker by calling onActivityResult with request codes 4408 and 4409,
 * then poll for the result dialog because that work runs on another thread.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.meltefen.boatspeed.TestState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.backup.BackupManager;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.DocumentFiles;
import de.meltefen.boatspeed.TestState;
import de.meltefen.boatspeed.tracking.MapsActivity;
import de.meltefen.boatspeed.tracking.TrackDatabase;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calendar months start at zero, and these are 10:00 local time, so the day keys come out as
     * 20260501 and 20260502.
     */
    private final long may1 = new GregorianCalendar(2026, Calendar.MAY, 1, 10, 0).getTimeInMillis();
    private final long may2 = new GregorianCalendar(2026, Calendar.MAY, 2, 10, 0).getTimeInMillis();
    private TrackDatabase db;

    @Before
    public void setUp() {
        TestState.reset();
        Robolectric.setupContentProvider(DocumentFiles.class, "docs");
        db = TrackDatabase.Holder.getInstance(app);
        // The comma, quotes, pipe and newline test escaping; per the asserts, the comma and quotes
        // are dropped and the newline becomes a space: "Start A| here".
        store(may1, 54.0, 5, null, "Start, \"A\"|\nhere");
        // One minute later and 0.001° further north, about 111 m, with heeling 12 in the extras.
        store(may1 + 60000, 54.001, 6, 12f, null);
        store(may2, 55.0, 2, null, null);
    }

    /**
     * Speed is in m/s, as Location expects: 5 m/s × 1.944 ≈ 9.7 kts and 6 m/s ≈ 11.7 kts, which
     * are the values the GPX asserts check.
     */
    private void store(long time, double lat, float speed, Float heeling, String comment) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setTime(time);
        loc.setLatitude(lat);
        loc.setLongitude(10);
        loc.setSpeed(speed);
        loc.setBearing(90);
        if (heeling != null) {
            Bundle extras = new Bundle();
            extras.putFloat("heeling", heeling);
            loc.setExtras(extras);
        }
        db.storeLocation(loc);
        if (comment != null) {
            db.setComment(time, comment);
        }
    }

    private MapsActivity mapOfBothDays() {
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        map.selectDates(Arrays.asList(new Date(may1), new Date(may2)));
        return map;
    }

    /** Picks the menu entry, answers the picker with content://docs/name and reads the file. */
    private byte[] export(MapsActivity map, int entry, String name) throws Exception {
        map.onMapAction(MapsActivity.MapAction.map_show_export_dialog);
        // Entry indices as the tests use them: 0 is CSV, 1 is GPX and 2 is JPEG.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(entry);
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        map.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/" + name)));
        return Files.readAllBytes(new File(app.getCacheDir(), name).toPath());
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty strings, so the count is right even when the text
        // ends with part; quote makes characters such as "|" match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void gpxHasOneSegmentPerDay() throws Exception {
        String gpx = new String(export(mapOfBothDays(), 1, "t.gpx"), StandardCharsets.UTF_8);
        assertEquals(1, count(gpx, "<trk>"));
        // One track holds one segment per selected day: 2 segments for 1 and 2 May.
        assertEquals(2, count(gpx, "<trkseg>"));
        assertEquals(3, count(gpx, "<trkpt "));
        assertTrue(gpx.contains("<name>Start A| here</name>"));
        assertTrue(gpx.contains("<desc>11.7 kts 90° 12</desc>"));
        // The 2 May fix has no heeling, so its description ends right after "90° ".
        assertTrue("no heeling: empty", gpx.contains("<desc>9.7 kts 90° </desc>"));
        assertTrue(gpx.contains("version=\"1.1\""));
    }

    @Test
    public void csvHasUnitAndRunningDistancePerDay() throws Exception {
        String[] rows = new String(export(mapOfBothDays(), 0, "t.csv"), StandardCharsets.UTF_8).split("\n");
        // One header row plus three data rows.
        assertEquals(4, rows.length);
        assertTrue(rows[0].contains("\"Speed kts\""));
        assertTrue(rows[1].endsWith(",\"0\",\"Start A| here\""));
        // The running distance is 111 m, about 0.001° of latitude from the first fix.
        assertTrue(rows[2].endsWith(",\"12\",\"111\",\"\""));
        // The 2 May row has no heeling, and its distance restarts at 0.
        assertTrue("new day starts at 0", rows[3].endsWith(",\"\",\"0\",\"\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void jpegOfTheMap() throws Exception {
        byte[] jpeg = export(mapOfBothDays(), 2, "t.jpg");
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    /** The zip work runs on its own thread; its answer is the next dialog after the progress. */
    private void waitForDoneDialog(int dialogs) throws InterruptedException {
        // Waits at most 200 × 20 ms, about 4 s, until more than the progress dialog has appeared;
        // a timeout fails nothing here, and the asserts that follow catch it.
        for (int i = 0; i < 200 && org.robolectric.shadows.ShadowDialog.getShownDialogs().size() <= dialogs + 1; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void backupAndRestoreThroughTheTrackMap() throws Exception {
        MapsActivity map = mapOfBothDays();
        map.onMapAction(MapsActivity.MapAction.map_share_backup);
        Intent picker = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals("application/zip", picker.getType());
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        // 4408 is the request code for the backup picker and 4409 for restore, as used in this
        // test.
        map.onActivityResult(4408, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/b.zip")));
        waitForDoneDialog(shown);
        assertTrue(new File(app.getCacheDir(), "b.zip").length() > 0);

        // Both days are purged, so any data present after restore must come from the zip.
        db.purgeDays(Arrays.asList(new Date(may1), new Date(may2)));
        assertTrue(db.getTrackingDays().isEmpty());
        map.onMapAction(MapsActivity.MapAction.map_share_restore);
        shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        map.onActivityResult(4409, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/b.zip")));
        waitForDoneDialog(shown);
        // Days are listed newest first.
        assertEquals(Arrays.asList("20260502", "20260501"), db.getTrackingDays());
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the done dialog restarts the track map.
        assertEquals(MapsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // a picker answer without a document starts nothing
        shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        // An answer with no data URI must not start work or show a progress dialog.
        map.onActivityResult(4409, Activity.RESULT_OK, new Intent());
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void unknownBackupEntryRollsBackAll() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A valid Trackingday entry is followed by an entry the importer does not know.
            out.putNextEntry(new ZipEntry("Trackingday"));
            out.write("1|20200101|0\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Waypoints"));
            out.write("1|2\n".getBytes(StandardCharsets.UTF_8));
        }
        try {
            new BackupManager(app).importZip(new ByteArrayInputStream(zip.toByteArray()));
            throw new AssertionError("imported");
        } catch (IllegalArgumentException expected) {
            // the unknown entry ends the import
        }
        // The row for 20200101 was rolled back too, and the rows from setUp are untouched.
        assertEquals(Arrays.asList("20260502", "20260501"), db.getTrackingDays());

        // an export failure is shown with its message
        MapsActivity map = mapOfBothDays();
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        map.onActivityResult(4409, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/missing.zip")));
        waitForDoneDialog(shown);
        String message = shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().get(shown + 1)).getMessage().toString();
        // The format string is filled with an empty argument and trimmed, so only its fixed prefix
        // is compared, whatever message follows it.
        assertTrue(message, message.startsWith(app.getString(R.string.backup_error, "").trim()));
    }
}
