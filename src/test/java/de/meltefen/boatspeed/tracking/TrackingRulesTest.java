/*
 * Checks the tracking database and the location trackers without opening a screen: day keys and
 * bounds, soft deletion with restore and purge, comments, regatta filtering of inaccurate fixes,
 * wake locks on restart, a failing schema upgrade and the periodic tracker's retry. Trackers are
 * built on a Robolectric TrackingService after the fine-location permission is granted, and fixes
 * go either straight into onLocationChanged or through the shadow LocationManager with the main
 * looper idled.
 */
package de.meltefen.boatspeed.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import de.meltefen.boatspeed.TestState;

@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingDatabase db;

    @Before
    public void setUp() {
        TestState.reset();
        // The cast needs the holder to hand out a TrackingDatabase; any other type fails every
        // test in setUp.
        db = (TrackingDatabase) TrackDatabase.Holder.getInstance(app);
    }

    private static Location at(long time, double lat, float accuracy) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setTime(time);
        loc.setLatitude(lat);
        loc.setLongitude(10);
        loc.setAccuracy(accuracy);
        // Each fix gets the current elapsed-realtime stamp rather than zero.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return loc;
    }

    private int count(Date day) {
        Cursor c = db.getTrackingData(day);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void dayKeysAndDayBounds() {
        long t = new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 30).getTimeInMillis();
        assertEquals("20260305", TrackDatabase.DateKeys.dayKey(t));
        // The bounds are cut to whole seconds before comparing, so milliseconds on them are
        // ignored and the day's end is checked against 23:59:59.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5, 0, 0).getTimeInMillis(), TrackDatabase.DateKeys.startOfDay(t) / 1000 * 1000);
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5, 23, 59, 59).getTimeInMillis(), TrackDatabase.DateKeys.endOfDay(t) / 1000 * 1000);
    }

    @Test
    public void deleteRestorePurgeAndComments() {
        long day1 = new GregorianCalendar(2026, Calendar.MAY, 1, 10, 0).getTimeInMillis();
        long day2 = new GregorianCalendar(2026, Calendar.MAY, 2, 10, 0).getTimeInMillis();
        for (int i = 0; i < 4; i++) {
            db.storeLocation(at(day1 + i * 60000, 54, 5));
        }
        db.storeLocation(at(day1, 55, 5)); // same timestamp: not stored twice
        db.storeLocation(at(day2, 54, 5));
        List<Date> first = Collections.singletonList(new Date(day1));
        assertEquals(Arrays.asList("20260502", "20260501"), db.getTrackingDays());
        // The duplicate timestamp is rejected, so day1 keeps 4 rows; days are listed newest first.
        assertEquals(4, count(new Date(day1)));

        db.markLocationDeleted(day1);
        db.markRangeDeleted(day1 + 60000, day1 + 120000);
        // The single mark hides the 10:00 point and the range hides both 10:01 and 10:02, so the
        // range includes both ends and 4 − 1 − 2 = 1 row stays visible.
        assertEquals(1, count(new Date(day1)));
        assertTrue(db.hasRestorableTracks(first));
        // Nothing on day2 is marked, so it has nothing to restore.
        assertFalse(db.hasRestorableTracks(Collections.singletonList(new Date(day2))));
        db.restoreTracks(first);
        assertEquals(4, count(new Date(day1)));

        db.setComment(day1, "Buoy");
        Cursor c = db.getTrackingData(new Date(day1));
        c.moveToFirst();
        assertEquals("Buoy", c.getString(c.getColumnIndex("comment")));
        c.close();

        db.purgeDays(first);
        assertEquals(0, count(new Date(day1)));
        // Purging removes the rows outright: none are left to restore, the day leaves the list,
        // and day2 keeps hasTracks true.
        assertFalse(db.hasRestorableTracks(first));
        assertEquals(Collections.singletonList("20260502"), db.getTrackingDays());
        assertTrue(db.hasTracks());
    }

    @Test
    public void regattaStoresAHeldBackFixOnlyAfterAGap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // The mode is set on the shared TrackingManager before the tracker is built.
        TrackingManager.getInstance(service).setTrackingMode(TrackingManager.TrackingMode.REGATTA);
        BaseLocationTracker tracker = new BaseLocationTracker(service);
        long now = System.currentTimeMillis();
        tracker.onLocationChanged(at(now, 54, 100));            // held back
        tracker.onLocationChanged(at(now + 20000, 54.01, 100)); // soon after: the held one is dropped
        // Both 100 m fixes count as inaccurate, so nothing is stored yet.
        assertEquals(0, count(new Date(now)));
        tracker.onLocationChanged(at(now + 80000, 54.02, 5));   // 60 s gap: the held one is stored too
        assertEquals(2, count(new Date(now)));

        // a restart, as after a settings change, holds one wake lock
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // start() is called twice and must not leave two locks held: the first is released and the
        // newest one kept.
        tracker.start();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        tracker.start();
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void failedUpgradeIsNotRecorded() {
        // Closing after setVersion makes the next helper open the file afresh and run its upgrade
        // from version 20.
        db.getWritableDatabase().setVersion(20); // the comment column to add is there already
        db.close();
        try {
            // The upgrade must throw SQLiteException; reaching the next line means the open
            // succeeded instead.
            new TrackingDatabase(app).getWritableDatabase();
            throw new AssertionError("upgraded");
        } catch (SQLiteException expected) {
            // the upgrade is tried again on the next open
        }
        // Opening the file read-only with SQLiteDatabase goes around the helper, so no upgrade
        // runs while the version is read.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath(TrackingDatabase.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The version is still 20, so the failed upgrade left no newer number behind.
        assertEquals(20, file.getVersion());
        file.close();
    }

    @Test
    public void periodicTrackerRetriesAfterAnInaccurateFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        TrackingManager.getInstance(service).setTrackingMode(TrackingManager.TrackingMode.DAYSAIL);
        PeriodicLocationTracker tracker = new PeriodicLocationTracker(service);
        tracker.start();
        long now = System.currentTimeMillis();
        // A fix with 500 m accuracy is not stored even after 11 s of main-looper time.
        shadowOf(lm).simulateLocation(at(now, 54, 500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, count(new Date(now)));
        // a new update window is open at once
        shadowOf(lm).simulateLocation(at(now + 11000, 54, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The accurate fix from the new window is stored, giving one row.
        assertEquals(1, count(new Date(now)));
    }
}
