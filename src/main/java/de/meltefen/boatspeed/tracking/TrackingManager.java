/*
 * Process-wide holder of the current TrackingMode, which is saved in default shared preferences
 * and cached in memory. From the mode it derives the recording thresholds: the largest accepted
 * accuracy and the minimum distance in metres, and the update interval in milliseconds.
 * filterLocation applies the accuracy and distance limits to each incoming fix and remembers the
 * last fix it accepted, so distances are measured from the last stored point. It also saves and
 * cycles the overlay shown on recorded tracks.
 */
package de.meltefen.boatspeed.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import de.meltefen.boatspeed.R;

public class TrackingManager {

    private static TrackingManager instance;
    private Context context = null;
    private TrackingMode trackingMode = null;
    private Location lastLocation = null;

    private TrackingManager(Context context) {
        this.context = context;
    }

    /**
     * The first call with a non-null context fixes the context for the process; a call with null
     * before that returns null.
     */
    public static TrackingManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new TrackingManager(context);
        }
        return instance;
    }

    /**
     * Fixes whose accuracy radius exceeds this are rejected: 20 for REGATTA, 50 for DAYSAIL and
     * 200 otherwise.
     */
    public float getMaxAccuracy() {
        switch (getTrackingMode()) {
            case REGATTA:
                return 20;
            case DAYSAIL:
                return 50;
            case CRUISING:
            case OFF:
            default:
                return 200;
        }
    }

    public TrackingMode getTrackingMode() {
        // Read from preferences only once; a missing or unknown stored name falls back to OFF.
        if (trackingMode == null) {
            String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("trackingMode", null);
            if (mode==null) {
                trackingMode = TrackingMode.OFF;
            } else {
                try {
                    trackingMode = TrackingMode.valueOf(mode);
                } catch (Exception e) {
                    trackingMode = TrackingMode.OFF;
                }
            }
        }
        return trackingMode;
    }

    public float getMinDistance() {
        switch (getTrackingMode()) {
            case REGATTA:
                return 20;
            case DAYSAIL:
                return 50;
            case CRUISING:
            case OFF:
            default:
                return 200;
        }
    }

    /**
     * 30 s for REGATTA, 2 min for DAYSAIL, and 10 min for CRUISING and OFF.
     */
    public long getTimeInterval() {
        switch (getTrackingMode()) {
            case REGATTA:
                return 1 * 30 * 1000;
            case DAYSAIL:
                return 2 * 60 * 1000;
            case CRUISING:
            case OFF:
            default:
                return 10 * 60 * 1000;
        }
    }

    public OverlayField getTracksViewMode() {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("tracksViewMode", OverlayField.Symbol.name());
        try {
            return OverlayField.valueOf(mode);
        } catch (Exception e) {
            return OverlayField.Symbol;
        }
    }

    /**
     * Moves to the next overlay in declaration order, wraps from Label back to Symbol, and saves
     * the choice.
     */
    public OverlayField nextTracksViewMode() {
        OverlayField[] values = OverlayField.values();
        int currentPosition = this.getTracksViewMode().ordinal();
        OverlayField next = null;
        if (currentPosition+1 < OverlayField.values().length) {
            next = values[currentPosition + 1];
        } else {
            next = values[0];
        }
        setTracksViewMode(next);
        return next;
    }

    /**
     * The calendar selects several days when more than one day is recorded.
     */
    public boolean isMultipleSelection() {
        // Counts the non-deleted day keys held by the shared database instance.
        return TrackDatabase.Holder.getInstance(context).getTrackingDays().size() > 1;
    }

    /**
     * @return the running mode's name, shown in the tracking notification.
     */
    public String getModeLabel() {
        return getTrackingMode().name();
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * The in-memory cache changes at once, while apply writes the name to preferences
     * asynchronously.
     */
    public void setTrackingMode(TrackingMode trackingMode) {
        this.trackingMode = trackingMode;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("trackingMode", trackingMode.name());
        editor.apply();
    }

    public void setTracksViewMode(OverlayField overlayField) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("tracksViewMode", overlayField.name());
        editor.apply();
    }

    /**
     * Example in DAYSAIL: a fix with accuracy 80 gives NO_ACCURACY, and the first accurate fix
     * gives STORE. A later fix 30 m from the stored one gives NO_DISTANCE, while one 60 m away
     * gives STORE and becomes the new reference. Rejected fixes never move the reference.
     */
    public LocationVerdict filterLocation(Location loc) {
        LocationVerdict verdict = null;
        if (loc == null) {
            verdict = LocationVerdict.NO;
        } else if (loc.getAccuracy() > getMaxAccuracy()) {
            verdict =  LocationVerdict.NO_ACCURACY;
        } else if (lastLocation == null) {
            verdict =  LocationVerdict.STORE;
        } else if (lastLocation.distanceTo(loc) < getMinDistance()) {
            verdict =  LocationVerdict.NO_DISTANCE;
        } else {
            verdict =  LocationVerdict.STORE;
        }
        if (verdict == LocationVerdict.STORE) {
            lastLocation = loc;
        }
        return verdict;
    }

    public enum LocationVerdict {
        STORE, NO_ACCURACY, NO_DISTANCE, NO
    }

    public enum TrackingMode {
        REGATTA, DAYSAIL, CRUISING, OFF;
        public static final TrackingMode defaultMode = DAYSAIL;
    }

    public enum OverlayField {
        Symbol(R.id.track_view_symbols, R.string.track_view_symbols), Speed(R.id.track_view_speed, R.string.track_view_speed), Distance(R.id.track_view_distance, R.string.track_view_distance), Time(R.id.track_view_time, R.string.track_view_time), Label(R.id.track_view_label, R.string.boatspeed_app);
        private int titleRes;
        OverlayField(int id, int titleRes) {
            this.titleRes = titleRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }



}
