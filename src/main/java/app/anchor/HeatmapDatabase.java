/*
 * Stores location fixes as rows of a SQLite table points (timestamp, lat, lng) and reads back the
 * newest ones for drawing. insertLocation and clearPoints each run in a transaction that commits
 * only if setTransactionSuccessful is reached; errors are logged and not rethrown. getPoints
 * returns at most 1080 points, oldest first, or an empty list if the query throws. onCreate builds
 * the table at schema version 1, and onUpgrade only logs.
 */
package app.anchor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import app.ui.Logger;

import org.osmdroid.api.IGeoPoint;

import java.util.LinkedList;
import java.util.List;

public class HeatmapDatabase extends SQLiteOpenHelper {

    private final Logger logger = new Logger(HeatmapDatabase.class);

    public HeatmapDatabase(Context context) {
        // The helper opens the database named HeatmapDb on the first getWritableDatabase or
        // getReadableDatabase call.
        super(context, "HeatmapDb", null, 1);
    }

    public void insertLocation(Location location) {
        ContentValues v = new ContentValues();
        v.put("lat", location.getLatitude());
        v.put("lng", location.getLongitude());
        v.put("timestamp", location.getTime());
        try {
            // SQLiteOpenHelper hands back the same open database on each getWritableDatabase call,
            // so begin, insert and end act on one transaction.
            getWritableDatabase().beginTransaction();
            // A fix whose timestamp is already stored breaks the primary key; insert then returns
            // -1 instead of throwing, so no row is added and the transaction still commits.
            getWritableDatabase().insert("points", null, v);
            logger.logDebug("Location written to database: " + v);
            getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            logger.logException("Error storing location " + location, e);
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    public void clearPoints() {
        getWritableDatabase().beginTransaction();
        try {
            getWritableDatabase().delete("points", null, null);
            getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            logger.logException("Error deleting datat", e);
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    public List<IGeoPoint> getPoints() {
        List<IGeoPoint> result = new LinkedList<>();
        try {
            // Takes the 1080 newest rows by timestamp; adding each at index 0 reverses them, so
            // rows read as t=3,2,1 end up as [1,2,3].
            Cursor c = getReadableDatabase().query("points", new String[]{"lat", "lng"}, null, null, null, null, "timestamp desc", "1080");
            while (c.moveToNext()) {
                result.add(0, new LocationPoint(c.getDouble(0), c.getDouble(1)));
            }
            c.close();
        } catch (Exception e) {
            logger.logException("Error getting Trackingdays: ", e);
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // With timestamp as primary key, at most one point is kept per time value.
            db.execSQL("create table points (timestamp long primary key, lat double, lng double  )");
        } catch (Exception e) {
            logger.logException("Error creating db HeatmapDb", e);
            // Rethrown after logging so the failure reaches the caller that opened the database.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        logger.logError("Error creating db version " + newVersion);
    }

    /**
     * Immutable lat/lng pair returned as an IGeoPoint; the E6 getters multiply degrees by a
     * million and truncate toward zero, so 52.5123456 gives 52512345.
     */
    private static class LocationPoint implements IGeoPoint {
        private final double latitude;
        private final double longitude;

        private LocationPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public int getLatitudeE6() {
            return (int) (latitude * 1E6);
        }

        @Override
        public int getLongitudeE6() {
            return (int) (longitude * 1E6);
        }
    }
}
