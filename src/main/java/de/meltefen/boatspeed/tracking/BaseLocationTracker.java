package de.meltefen.boatspeed.tracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;
import de.meltefen.boatspeed.speed.HeelingSensor;
import export.LocationTracker;
import app.ui.Logger;

/**
 * This is a location listener implementation. The aim of the GPS speed tracker is to create a track with a
 * required accuracy and distance between the trackpoints.
 *
 * @see PeriodicLocationTracker
 */
public class BaseLocationTracker implements LocationListener, LocationTracker {

    /**
     * Current settings
     */
    protected TrackingManager settings = null;
    /**
     * Hold tracking service to make callbacks on creation of a Trackpoint
     */
    protected TrackingService service = null;

    /**
     * Logger
     */
    protected Logger logger = new Logger(getClass());

    /**
     * Wake lock keeping the device awake while tracking
     */
    protected PowerManager.WakeLock wakeLock = null;

    /**
     * Location held back because of low accuracy
     */
    private Location pendingLocation = null;

    /**
     * The location manager
     */
    private LocationManager locationManager;

    /**
     * Heeling data provider for retrieving heeling angle
     */
    protected HeelingSensor heelingSensor = new HeelingSensor();

    /**
     * Constructor.
     *
     * @param trackingService Tracking Service
     */
    public BaseLocationTracker(TrackingService trackingService) {
        service = trackingService;
        settings = TrackingManager.getInstance(service);
    }

    /**
     * In regatta mode, store the held back location if the next update
     * came more than 1.7 intervals after it.
     *
     * @param next New location update
     */
    private void flushPendingLocation(Location next) {
        // Example: with a 10000 ms interval, the held-back fix is stored only if the next one
        // comes more than 17000 ms later. In all cases it is cleared.
        if (pendingLocation != null) {
            if (TrackingManager.TrackingMode.REGATTA == settings.getTrackingMode()) {
                if (settings.getTimeInterval() * 1.7 < next.getTime() - pendingLocation.getTime()) {
                    service.onLocationUpdate(pendingLocation);
                }
            }
            pendingLocation = null;
        }
    }

    /**
     * Stop GPS tracking
     */
    @Override
    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        heelingSensor.stop();
        releaseWakeLock();
    }

    /**
     * Start location tracking
     */
    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            if (settings != null) {
                locationManager.removeUpdates(this);
            }
            // Fine permission is enough, coarse alone only from API 31: before that the GPS
            // provider refuses it. Updates come from GPS only, at the settings interval and 0 m.
            if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, settings.getTimeInterval(), 0, this);
                acquireWakeLock();
                new TrackingBroadcast(TrackingBroadcast.ServiceMessage.ModeChange, settings.getTrackingMode()).send(service);
                // The heeling sensor runs only in REGATTA mode, and stop() always stops it.
                if (settings.getTrackingMode() == TrackingManager.TrackingMode.REGATTA) {
                    heelingSensor.start(service.getApplicationContext());
                }
            } else {
                new TrackingBroadcast(TrackingBroadcast.ServiceMessage.PermissionDenied, TrackingManager.TrackingMode.OFF).send(service);
                stop();
            }
        }
    }

    /**
     * Register the wake lock to keep the device awake.
     */
    protected void acquireWakeLock() {
        // A lock from an earlier start is let go first.
        releaseWakeLock();
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Boadspeed::LocationProvider");
            // A Long.MAX_VALUE timeout means the lock is held until releaseWakeLock.
            wakeLock.acquire(Long.MAX_VALUE);
        }
    }

    /**
     * The manager is cached only when GPS is enabled. Otherwise this turns tracking OFF, stops,
     * and returns null, and every call while null tries again. stop() clears the cache.
     */
    protected LocationManager getLocationManager() {
        if (locationManager == null) {
            try {
                LocationManager locationService = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                if (locationService != null && locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager = locationService;
                } else {
                    new TrackingBroadcast(TrackingBroadcast.ServiceMessage.ProviderUnavailable, TrackingManager.TrackingMode.OFF).send(service);
                    service.stopForeground(true);
                    settings.setTrackingMode(TrackingManager.TrackingMode.OFF);
                    stop();
                }
            } catch (Exception e) {
                new TrackingBroadcast(TrackingBroadcast.ServiceMessage.ProviderUnavailable, TrackingManager.TrackingMode.OFF).send(service);
                service.stopForeground(true);
                settings.setTrackingMode(TrackingManager.TrackingMode.OFF);
                stop();
            }
        }
        return locationManager;
    }

    /**
     * Release the wake lock.
     */
    protected void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    @Override
    public void onLocationChanged(Location loc) {
        logger.logDebug("Accuracy= " + loc.getAccuracy() + " provider: " + loc.getProvider());

        // The pending fix is settled against this fix's time before this one is judged.
        flushPendingLocation(loc);

        // Check whether the location is to be stored.
        switch (settings.filterLocation(loc)) {
            case STORE:
                // Heeling is attached before the location reaches the service.
                heelingSensor.addHeelingToLocation(loc);
                service.onLocationUpdate(loc);
                break;
            case NO_ACCURACY:
                // The accuracy was not good enough. Store and check on next Update
                pendingLocation = loc;
                break;
            case NO_DISTANCE:
                // We are not at the next POI yet
                pendingLocation = null;
                break;
            // Any other verdict leaves pendingLocation null after the flush.
            default:
                break;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Losing a provider stops the whole service.
        new TrackingBroadcast(TrackingBroadcast.ServiceMessage.ProviderUnavailable, TrackingManager.TrackingMode.OFF).send(service);
        service.stopSelf();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
