/*
 * Runs the anchor watch as a foreground service: the first GPS fix it receives becomes the anchor,
 * and each later fix is measured from it. While the running flag in AlertSettings is set, each fix
 * updates the notification, is stored in the heatmap database and goes out as a local broadcast to
 * AnchorAlertActivity. A fix beyond the radius rings the tone and brings that activity to the
 * front. Once the activity clears the flag, the next fix stops the tone and the service. A test
 * start rings after a short countdown whatever the distance, and a disabled GPS provider ends the
 * service.
 */
package de.meltefen.boatspeed.anchor;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import app.anchor.AlertSettings;
import app.anchor.HeatmapDatabase;
import app.ui.Logger;
import app.ui.NotificationHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.meltefen.boatspeed.R;

import androidx.core.content.ContextCompat;

public class AnchorAlertService extends Service implements LocationListener {

    private final Logger log = new Logger(getClass());
    private LocationManager locationManager = null;
    /**
     * The first fix this service object receives; it is kept for the object's whole life, even
     * across further start commands.
     */
    private Location startLocation;
    private AlertSettings settings = null;
    private HeatmapDatabase heatmapDatabase = new HeatmapDatabase(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        settings = AlertSettings.getInstance(this);
        // Goes to the foreground at once showing 0 m, before any fix arrives; later calls replace
        // this notification.
        showForegroundNotification(0);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Without an enabled GPS provider or a location permission, the service stops itself
            // right away; either fine or coarse permission is enough here.
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Requests fixes every 10000 ms, regardless of movement.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
                    // Each start begins a new heatmap.
                    heatmapDatabase.clearPoints();
                    if (settings.isTestAlert()) {
                        startTestAlert();
                    }
                } else {
                    log.logException("Can't start location listener, permission not granted.", null);
                    stopSelf();
                }
            } else {
                log.logException("Service not available", null);
                stopSelf();
            }
        } catch (Exception ex) {
            log.logException(ex.getMessage(), ex);
        }
        log.logDebug("Service started.");
        return super.onStartCommand(intent, flags, startId);
    }

    private void startTestAlert() {
        new CountDownTimer(10 * 1000, 3000) {
            @Override
            public void onTick(long l) {
                // Counts 3-second steps left: 3 at about 10000 ms, 2 at 7000, 1 at 4000; a 0 is
                // never shown.
                final long seconds = (l / 3000);
                log.logDebug("TestAlert in: " + seconds);

                if (seconds > 0) {
                    Toast.makeText(AnchorAlertService.this, String.valueOf(seconds), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                // After the countdown the alarm rings whatever the distance.
                triggerAlarm();
            }
        }.start();
    }

    private void triggerAlarm() {
        Ringtone ringtone = settings.getRingtone();
        // Not restarted while it is already playing, so repeated far fixes keep one tone going.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }

        // Wakes the screen only when it is off.
        acquireWakeLock();
        // The activity's onStart reads action.alert to mark the watch running and start the blink.
        final Intent intent = new Intent(this, AnchorAlertActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("action.alert", true);
        startActivity(intent);
    }

    private void acquireWakeLock() {
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        // From Lollipop on, an interactive screen needs no wake lock; older versions always take
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isInteractive()) {
            return;
        }
        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker : FULL WAKE LOCK");
                    wakeLock.acquire();
                    try {
                        // Keeps the screen on for 10 s on a background thread, then releases the
                        // lock.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        log.logException(e, e);
                    }
                    wakeLock.release();
                } catch (Exception e) {
                    return e;
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(AnchorAlertService.this);
        }
        stopForeground(true);
        if (settings != null) {
            // Clearing the flag lets the activity's toggle show the watch as stopped.
            settings.setAlertServiceRunning(false);
        }
        log.logDebug("Service stopped.");
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix therefore has a distance of 0.
        if (startLocation == null) {
            startLocation = location;
        }
        float distance = startLocation.distanceTo(location);
        log.logDebug("Location changed: distance=" + distance);
        if (settings.isAlertServiceRunning()) {
            // With a 20 m radius, a fix 23.4 m away rings, and the notification shows 23 against
            // 20.
            if (distance > settings.getAnchorDistance()) {
                triggerAlarm();
            }
            showForegroundNotification(distance);

            // The keys match those read by the activity's AlertReceiver.
            final Intent intent = new Intent("AnchorAlertService.Broadcast");
            intent.putExtra("anchorDistance", settings.getAnchorDistance());
            intent.putExtra("currentDistance", distance);
            intent.putExtra("initialLocation", startLocation);
            intent.putExtra("currentLocation", location);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            heatmapDatabase.insertLocation(location);
        } else {
            // The activity's stop button cleared the flag, so the tone stops and so does the
            // service, at most one fix interval after the press.
            final Ringtone ringtone = settings.getRingtone();
            if (ringtone != null) {
                ringtone.stop();
            }
            stopSelf();
            log.logDebug("Stopping myself");
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
        // Opens the activity with the provider-disabled warning, tells an open activity by
        // broadcast as well, then stops; onDestroy clears the running flag.
        final Intent intent = new Intent(this, AnchorAlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action.provider.disabled", true);
        startActivity(intent);
        final Intent broadcast = new Intent("AnchorAlertService.Broadcast");
        broadcast.putExtra("action.provider.disabled", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopSelf();
    }

    private void showForegroundNotification(float distance) {
        final String msg = getString(R.string.anchor_alert_running, String.valueOf(Math.round(distance)), String.valueOf(settings.getAnchorDistance()));
        // Uses the same notification id on every call, so each call replaces the shown text.
        startForeground(1, NotificationHelper.buildActivityNotification(this, AnchorAlertActivity.class,
                635, getString(R.string.anchor_alert), msg, null).build());
    }
}
