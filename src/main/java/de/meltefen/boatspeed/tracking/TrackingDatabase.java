/*
 * Stores GPS fixes in SQLite. The Location table holds one row per fix, keyed by its timestamp.
 * The Trackingday table holds one row per calendar day, carrying the timestamp of the day's first
 * stored fix and a yyyyMMdd day key. storeLocation writes each fix and, in the same transaction,
 * adds the day row when the day is new. Day-based methods turn a Date into the range
 * DateKeys.startOfDay to DateKeys.endOfDay and filter Location by timestamp. Deleting fixes only
 * sets a flag that restoreTracks can clear, while purgeDays removes rows from both tables.
 */
package de.meltefen.boatspeed.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Bundle;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.ui.Logger;

public class TrackingDatabase extends SQLiteOpenHelper implements TrackDatabase {

    public static String DB_NAME = "Tracking.db";
    public static int DB_VERSION = 30;
    /**
     * A null limit passed to the day queries means no row limit.
     */
    private static final String limit = null;
    private final Logger log = new Logger(getClass());
    /**
     * Day key of the last day this instance inserted, so later fixes of that day skip the
     * Trackingday lookup; it starts as null for each new instance.
     */
    private String lastDay = null;


    public TrackingDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        log.logDebug("DB: " + DB_NAME + ", Version: " + DB_VERSION);
    }

    /**
     * Example: the first fix of a day that is not yet in Trackingday inserts a row with that fix's
     * timestamp and deleted=0, and later fixes match lastDay and return at once. If the day row
     * already exists, lastDay is not updated, so the lookup runs again on the next fix.
     */
    private void recordDay(long timestamp) {
        String dayKey = DateKeys.dayKey(timestamp);
        if (!dayKey.equals(lastDay)) {
            Cursor cursor = getWritableDatabase().query("Trackingday", new String[] { "day" }, "day=?", new String[] { dayKey }, null, null, null);
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("timestamp", timestamp);
                values.put("day", dayKey);
                values.put("deleted", 0);
                getWritableDatabase().insert("Trackingday", null, values);
                lastDay = dayKey;
            }
            cursor.close();
        }
    }

    @Override
    public Cursor getTrackingData(Date day) {
        try {
            if (day != null) {
                long fromTimestamp = DateKeys.startOfDay(day.getTime());
                long toTimestamp = DateKeys.endOfDay(day.getTime());
                String[] args = new String[] { String.valueOf(fromTimestamp), String.valueOf(toTimestamp) };
                Cursor cursor = getReadableDatabase().query("Location", null, "timestamp between ? and ? and deleted = 0", args, null, null, "timestamp asc");
                return cursor;
            }
        } catch (Exception e) {
            log.logException("Error getting getTrackingData: ", e);
        }
        return null;
    }

    @Override
    public boolean hasRestorableTracks(List<Date> days) {
        boolean hasData = false;
        if (days != null) {
            for (Date day : days) {
                try {
                    if (day != null) {
                        long fromTimestamp = DateKeys.startOfDay(day.getTime());
                        long toTimestamp = DateKeys.endOfDay(day.getTime());
                        String[] args = new String[] { String.valueOf(fromTimestamp), String.valueOf(toTimestamp) };
                        Cursor cursor = getReadableDatabase().query("Location", null, "timestamp between ? and ? and deleted = 1", args, null, null, null);
                        hasData = cursor.getCount() > 0;
                        cursor.close();
                        if (hasData) break;
                    }
                } catch (Exception e) {
                        log.logException("Error: hasRestoreableTracks ", e);
                }
            }
        }
        return hasData;
    }

    @Override
    public void markRangeDeleted(long fromTimestamp, long toTimestamp) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        getWritableDatabase().update("Location", values, "timestamp between ? and ?", new String[] { String.valueOf(fromTimestamp), String.valueOf(toTimestamp) });
    }

    @Override
    public List<String> getTrackingDays() {
        List<String> daylist = new LinkedList<String>();
        try {
            Cursor cursor = getReadableDatabase().query("Trackingday", new String[] { "day" }, "deleted=0", null, null, null, "timestamp desc", limit);
            while (cursor.moveToNext()) {
                daylist.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            log.logException("Error getting Trackingdays: ", e);
        }
        return daylist;
    }

    @Override
    public List<Date> getTrackingDates() {
        List<Date> daylist = new LinkedList<Date>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("Trackingday", new String[] { "timestamp" }, "deleted=0", null, null, null, "timestamp desc", limit);
            while (cursor.moveToNext()) {
                daylist.add(new Date(cursor.getLong(0)));
            }
        } catch (Exception e) {
            log.logException("Error getting Trackingdays: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return daylist;
    }

    @Override
    public boolean hasTracks() {
        boolean hasTracks = false;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("Trackingday", new String[] { "timestamp" }, "deleted=0", null, null, null, "timestamp desc", "1");
            hasTracks = cursor.moveToNext();
        } catch (Exception e) {
            log.logException("Error getting Trackingdays: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasTracks;
    }

    @Override
    public void purgeDays(List<Date> purgedays) {
        getWritableDatabase().beginTransaction();
        try {
            for (Date day : purgedays) {
                getWritableDatabase().delete("Trackingday", "day = ? ", new String[] { TrackingDatabase.DateKeys.dayKey(day.getTime()) });
                long fromTimestamp = DateKeys.startOfDay(day.getTime());
                long toTimestamp =DateKeys.endOfDay(day.getTime());
                getWritableDatabase().delete("Location", "timestamp between ? and ?", new String[] { String.valueOf(fromTimestamp), String.valueOf(toTimestamp) } );
            }
            getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            log.logException("Error deleting " + purgedays, e);
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    @Override
    public void loadDates(List<Date> days) {
        for (Date day : days) {
            String[] args = new String[] { String.valueOf(DateKeys.startOfDay(day.getTime())), String.valueOf(DateKeys.endOfDay(day.getTime())) };
            Cursor cursor = getReadableDatabase().query("Location", new String[] { "timestamp" }, "timestamp between ? and ?", args, null, null, null);
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                getWritableDatabase().update("Trackingday", values, "day = ?", new String[] { DateKeys.dayKey(day.getTime()) });
            }
            cursor.close();
        }
    }

    @Override
    public void markLocationDeleted(long timestamp) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        getWritableDatabase().update("Location", values, "timestamp = ?", new String[] { String.valueOf(timestamp) });
    }

    @Override
    public void setComment(long timestamp, String comment) {
        try {
            ContentValues values = new ContentValues();
            values.put("comment", comment);
            getReadableDatabase().update("Location", values, "timestamp = ?", new String[] { String.valueOf(timestamp) });
        } catch (Exception e) {
            log.logException("Error: setComment ", e);
        }
    }

    public boolean isOpen() {
        return getReadableDatabase().isOpen();
    }

    @Override
    public void restoreTracks(List<Date> restore) {
        for (Date day : restore) {
            try {
                if (day != null) {
                    long fromTimestamp = DateKeys.startOfDay(day.getTime());
                    long toTimestamp = DateKeys.endOfDay(day.getTime());
                    ContentValues values = new ContentValues();
                    values.put("deleted", 0);
                    getReadableDatabase().update("Location", values, "timestamp between ? and ?", new String[] { String.valueOf(fromTimestamp), String.valueOf(toTimestamp) });
                }
            } catch (Exception e) {
                log.logException("Error: hasRestoreableTracks ", e);
            }

        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        log.logInfo("Creating new Version: " + DB_VERSION);
        try {
            database.execSQL("create table Location (timestamp long primary key, speed float, lat double, lng double,  bearing integer, heeling integer default -100000, deleted integer default 0, comment text)");
            database.execSQL("create table Trackingday (timestamp long primary key,  day varchar(8), deleted integer default 0)");
        } catch (Exception e) {
            log.logException("Error creating db version " + DB_VERSION, e);
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        try {
            database.beginTransaction();
            switch (oldVersion) {
                case 10:
                    database.execSQL("alter table Location add column heeling integer default -100000");
                    database.execSQL("alter table Location add column deleted integer default 0");
                    database.execSQL("alter table Trackingday add column deleted integer default 0");
                    // continue next case, no break

                    log.logInfo("DB Update from 10 to 20");
            }
            database.execSQL("alter table Location add column comment text");
            log.logInfo("DB Update from 20 to 30");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            log.logException("Error updating to version 20", e);
            // Rethrown so the helper does not record the schema as upgraded and tries again.
            throw e;
        } finally {
            database.endTransaction();
        }

    }

    @Override
    public void storeLocation(Location loc) {
        ContentValues values = new ContentValues();
        values.put("speed", loc.getSpeed());
        values.put("lat", loc.getLatitude());
        values.put("lng", loc.getLongitude());
        values.put("timestamp", loc.getTime());
        values.put("bearing", Math.round(loc.getBearing()));
        Bundle extras = loc.getExtras();
        if (extras != null) {
            values.put("heeling", extras.getFloat("heeling", -100000));
        } else {
            values.put("heeling", -100000);
        }
        values.put("deleted", 0);

        try {
            getWritableDatabase().beginTransaction();
            getWritableDatabase().insert("Location", null, values);
            log.logDebug("Location written to database: " + values);
            recordDay(loc.getTime());
            getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            log.logException("Error storing location " + loc, e);
        } finally {
            getWritableDatabase().endTransaction();
        }
    }


}
