package de.meltefen.boatspeed.tracking;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Store for recorded fixes (table Location) and one row per recorded day (table Trackingday). Most
 * removals only set a deleted flag so tracks can be restored. purgeDays deletes rows outright.
 */
public interface TrackDatabase {
	/**
	 * Persists an {@link Location}.
     */
	void storeLocation(final Location loc);

	/**
	 * @param day Date for which we search the tracks
	 */
	Cursor getTrackingData(Date day);

	/**
	 * Returns true if for one of the days we find deleted points that can be restored
	 * @return true, if for at least one day we find tracks that can be restored
	 */
	boolean hasRestorableTracks(List<Date> tracks);

	/*
	 * Marks all Locations between two timestamps as deleted
	 */
	void markRangeDeleted(long fromTimestamp, long toTimestamp);


	/**
	 * Returns List of traces days descending.
	 * @return List of traces days
	 */
	List<String> getTrackingDays();

	/**
	 * Returns List of dates for traces descending.
	 */
	List<Date> getTrackingDates();

	/**
	 * Returns true if any tracks are found
	 * @return true if tracks are found
	 */
	boolean hasTracks();

	/**
	 * Deletes all traces and recording stats for days in day-list
	 * @param days List of days to be purged
	 */
	void purgeDays(List<Date> days);

	/**
	 * Sets the flag deleted for the location with the given timestamp
	 */
	void markLocationDeleted(long timestamp);

	/**
	 * Sets comment text for the location with the given timestamp
	 */
	void setComment(long timestamp, String comment);

	/**
	 * Resets the flag deleted for all locations on the given days
	 */
	void restoreTracks(List<Date> restoreDays);

	/**
	 * Drops days that hold no fix at all, deleted or not, from the list of tracking days.
	 */
	void loadDates(List<Date> days);

	void close();


	public class DateKeys {
		/**
		 * Same calendar day at 23:59:59, in the default time zone.
		 */
		public static long endOfDay(long dateInMillis) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dateInMillis);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			return cal.getTimeInMillis();
		}
		/**
		 * Same calendar day at 00:00:00, in the default time zone.
		 */
		public static long startOfDay(long dateInMillis) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dateInMillis);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			return cal.getTimeInMillis();
		}

		// Returns a day key starting from a timestamp
		public static String dayKey(long timestamp) {
			// Eight digits, year then zero-padded month and day: month 3 and day 5 end in "0305".
			// For four-digit years, keys therefore sort as strings in date order.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			StringBuilder dateKey = new StringBuilder();
			dateKey.append(year);
			if (month < 10)
				dateKey.append(0);
			dateKey.append(month);
			if (day < 10)
				dateKey.append(0);
			dateKey.append(day);
			return dateKey.toString();
		}
	}

	public class Holder {
		private static TrackingDatabase instance = null;
		/**
		 * A closed instance is replaced with a new one. isOpen calls getReadableDatabase, which
		 * opens the database when needed.
		 */
		public static TrackDatabase getInstance(Context context) {
			if (instance==null || !instance.isOpen()) {
				instance = new TrackingDatabase(context);
			}
			return instance;
		}
	}
}
