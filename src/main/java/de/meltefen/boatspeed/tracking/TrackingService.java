/*
 * Foreground service that records locations into the track database. onStartCommand reads the
 * trackingMode extra (defaulting when absent), stores it in TrackingManager, then stops itself for
 * OFF or starts a tracker in the foreground: BaseLocationTracker for REGATTA,
 * PeriodicLocationTracker for DAYSAIL and CRUISING. onLocationUpdate fills in a missing speed
 * before storing each fix. onDestroy stops the tracker, sets the mode to OFF and broadcasts that
 * change.
 */
package de.meltefen.boatspeed.tracking;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import de.meltefen.boatspeed.R;
import export.LocationTracker;
import app.ui.Logger;
import app.ui.NotificationHelper;

public class TrackingService extends Service {
    private TrackingManager modeManager = null;
    private LocationTracker tracker = null;
    private TrackDatabase trackStore = null;
    protected final Logger log = new Logger(getClass());

    private Location lastLocation = null;
    /**
     * Speed in m/s from the previous speedless fix: 10 m over 2000 ms gives 5. The first call
     * returns 0. Equal timestamps make seconds 0, so float division gives Infinity, or NaN at zero
     * distance. Only fixes without speed pass through here, so lastLocation is the last such fix,
     * not the last fix overall.
     */
    private float computeSpeed(final Location location) {
        if (lastLocation == null) {
            lastLocation = location;
            return 0;
        } else {
            float meters = lastLocation.distanceTo(location);
            float seconds = (location.getTime() - lastLocation.getTime()) / 1000.0F;
            lastLocation = location;
            return meters / seconds;
        }
    }

    private void startTrackingForeground(LocationTracker tracker) {
        // Any running tracker is stopped first, so a new start command replaces it instead of
        // adding a second one. The same id 283736 goes to the notification and startForeground;
        // "stopTrackingService" is the extra name MapsActivity.onStart reads.
        stopTracker();
        Notification notification = NotificationHelper.buildActivityNotification(this, MapsActivity.class, 283736, getString(R.string.trackinOnTitle,modeManager.getModeLabel()), getString(R.string.trackinOnText), "stopTrackingService").build();
        startForeground(283736, notification);
        this.tracker = tracker;
        tracker.start();
    }

    private void stopSelfNow()
    {
        stopSelf();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    private void stopTracker() {
        if (tracker != null) {
            tracker.stop();
        }
    }

    protected void onLocationUpdate(final Location location) {
        // Store is fetched on the first update rather than at creation.
        if (trackStore == null) {
            trackStore = TrackDatabase.Holder.getInstance(this);
        }
        if(!location.hasSpeed()) {
            location.setSpeed(computeSpeed(location));
        }
        trackStore.storeLocation(location);
    }

    @Override
    public void onDestroy() {
        stopTracker();
        stopForeground(true);
        if(modeManager!=null) {
            modeManager.setTrackingMode(TrackingManager.TrackingMode.OFF);
        }
        // Broadcast is sent even when modeManager was never set.
        new TrackingBroadcast(TrackingBroadcast.ServiceMessage.ModeChange, TrackingManager.TrackingMode.OFF).send(this);
        log.logDebug("Stopped!");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        modeManager = TrackingManager.getInstance(this);
        if (intent != null) {
            // A null intent skips mode handling entirely; a missing extra uses defaultMode.
            TrackingManager.TrackingMode mode = (TrackingManager.TrackingMode) intent.getSerializableExtra("trackingMode");
            if (mode == null) mode = TrackingManager.TrackingMode.defaultMode;
            modeManager.setTrackingMode(mode);
            log.logDebug("StartCommandMode=" + mode);
            switch (mode) {
                case OFF:
                    stopSelfNow();
                    break;
                case REGATTA:
                    startTrackingForeground(new BaseLocationTracker(this));
                    break;
                case DAYSAIL:
                    startTrackingForeground(new PeriodicLocationTracker(this));
                    break;
                case CRUISING:
                    startTrackingForeground(new PeriodicLocationTracker(this));
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
