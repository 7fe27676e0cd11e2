/*
 * Takes fixes in short bursts rather than streaming them. An IntervalTimer ticks once a minute and
 * every doAt ticks starts an UpdateTimer; for 10 seconds that timer collects GPS fixes, and
 * network fixes when that provider is enabled, into a synchronized buffer. When the burst ends,
 * updates are removed, the most accurate buffered fix is run through the settings filter and
 * stored on STORE. The updating flag stops bursts from overlapping, and a burst that found no fix
 * or too poor accuracy can start one retry burst.
 */
package de.meltefen.boatspeed.tracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;
import app.ui.FileLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple location tracker that regularly requests location updates.
 */
public class PeriodicLocationTracker extends BaseLocationTracker {

    private IntervalTimer intervalTimer = null;
    /**
     * Filled from location callbacks during a burst and emptied by evaluateBestLocation.
     */
    private List<Location> locationBuffer = Collections.synchronizedList(new LinkedList<Location>());
    /**
     * True from UpdateTimer construction until its onFinish; while set, startUpdateLoop starts
     * nothing.
     */
    private boolean updating = false;

    public PeriodicLocationTracker(TrackingService trackingService) {
        super(trackingService);
    }

    /**
     * reschedule becomes keepLooping: true lets the burst start one retry after a failed fix,
     * false allows none, so a retry never chains into another.
     */
    private void startUpdateLoop(boolean reschedule) {
        if (!updating && settings.getTrackingMode() != TrackingManager.TrackingMode.OFF) {
            new UpdateTimer(10000, reschedule).start();
        }
    }

    @Override
    public void stop() {
        // stop still starts a last burst if none is running and the mode is not OFF, with no retry
        // allowed.
        startUpdateLoop(false);
        if (intervalTimer != null) {
            intervalTimer.cancel();
        }
        releaseWakeLock();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        if (intervalTimer != null) {
            intervalTimer.cancel();
        }
        LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // Unlike the base class, only the fine location permission lets tracking start here.
            if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                acquireWakeLock();
                // Constructing the IntervalTimer already starts the first burst.
                intervalTimer = new IntervalTimer(settings.getTimeInterval());
                intervalTimer.start();
                new TrackingBroadcast(TrackingBroadcast.ServiceMessage.ModeChange, settings.getTrackingMode()).send(service);
            } else {
                new TrackingBroadcast(TrackingBroadcast.ServiceMessage.PermissionDenied, TrackingManager.TrackingMode.OFF).send(service);
                stop();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are only buffered here; filtering happens once per burst in evaluateBestLocation.
        locationBuffer.add(location);
    }

    private class UpdateTimer extends CountDownTimer {

        private boolean keepLooping = true;
        private FileLog trackLog = new FileLog(service);

        public UpdateTimer(long counterInterval, boolean keepLooping) {
            super(counterInterval, counterInterval);
            updating = true;
            this.keepLooping = keepLooping;
            // The wake lock lasts twice the burst, 20 seconds for the 10 second burst, so it
            // outlives onFinish and times out on its own.
            acquireWakeLock(counterInterval * 2);
            requestUpdates();
        }

        @SuppressLint("MissingPermission")
        private void requestUpdates() {
            logger.logDebug("Requesting Location Update");
            if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (getLocationManager() != null) {
                    // Both providers ask for a fix every 500 ms, so a 10 second burst can buffer
                    // about twenty fixes from each.
                    getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0,
                            PeriodicLocationTracker.this);
                    if (getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, PeriodicLocationTracker.this);
                    }
                }
            }
        }

        /**
         * The most accurate buffered fix wins, the later one on a tie; a NaN accuracy never does.
         * The buffer is emptied afterwards.
         */
        private void evaluateBestLocation() {
            logger.logDebug("List size is: " + locationBuffer.size());
            Location best = null;
            if (locationBuffer.size() > 0) {
                for (Location loc : locationBuffer) {
                    if (loc.getAccuracy() <= (best == null ? Float.MAX_VALUE : best.getAccuracy())) {
                        best = loc;
                    }
                }
                locationBuffer.clear();
            }
            // An empty buffer gives the verdict NO.
            TrackingManager.LocationVerdict verdict = null;
            if (best == null) {
                verdict = TrackingManager.LocationVerdict.NO;
                trackLog.log("MustStoreLocation", "NO, best it null");
            } else {
                verdict = settings.filterLocation(best);
                trackLog.log("MustStoreLocation", verdict.name() + " accuracy=" + best.getAccuracy());
            }
            switch (verdict) {
                // Only STORE hands the fix to the service.
                case STORE:
                    service.onLocationUpdate(best);
                    logger.logDebug("Best stored, accuracy is " + best.getAccuracy());
                    break;
                case NO_ACCURACY:
                    logger.logDebug("Not stored: accruracy is low: " + best.getAccuracy());
                    if (keepLooping) {
                        // Retries with keepLooping false, so a failed burst is retried at most
                        // once before the next interval.
                        startUpdateLoop(false);
                    }
                    break;
                case NO_DISTANCE:
                    logger.logDebug("Must not store location, distance.");
                    break;
                case NO:
                    logger.logDebug("Best is null");
                    if (keepLooping) {
                        startUpdateLoop(false);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * A separate timed lock that is not kept in a field; it is freed only by its timeout.
         */
        private void acquireWakeLock(long duration) {
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Boadspeed::UpdateLoop").acquire(duration);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (getLocationManager() != null) {
                // Updates are removed before evaluating, so no new fixes reach the buffer while it
                // is read and cleared.
                getLocationManager().removeUpdates(PeriodicLocationTracker.this);
            }
            // Must be cleared before evaluateBestLocation, or the retry burst started from there
            // would be refused by startUpdateLoop.
            updating = false;
            evaluateBestLocation();
            logger.logDebug("Finished");
        }
    }

    private class IntervalTimer extends CountDownTimer {

        int counter = 0;
        long doAt = 0;

        public IntervalTimer(long interval) {
            super(Long.MAX_VALUE, 60000);
            // Interval in whole minutes, rounded down: 300000 ms gives 5, so a burst starts every
            // fifth tick. Below 60000 ms it is 0, and every tick starts a burst.
            doAt = interval / 60000;
            startUpdateLoop(true);
            logger.logDebug("DoAt = " + doAt);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            counter += 1;
            logger.logDebug("counter = " + counter);
            // Bursts already running are not doubled: startUpdateLoop skips while updating is set.
            if (counter >= doAt) {
                counter = 0;
                startUpdateLoop(true);
            }
        }

        @Override
        public void onFinish() {
        }
    }
}
