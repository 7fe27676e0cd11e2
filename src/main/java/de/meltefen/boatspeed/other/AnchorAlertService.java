/*
 * Foreground service that watches the device's position. The first GPS fix it receives becomes the
 * anchor, and every later fix is measured against it. Each fix refreshes the ongoing notification
 * and sends anchor, position, distance and radius by local broadcast to AnchorAlertActivity. When
 * the distance exceeds the radius, it also relaunches that screen with an alert extra. Losing GPS
 * relaunches the screen with a provider-disabled extra and stops the service. A preference flag
 * records whether updates were requested: onStartCommand sets it and onDestroy clears it.
 */
package de.meltefen.boatspeed.other;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.anchor.AlertSettings;
import app.ui.NotificationHelper;
import app.ui.Logger;
import de.meltefen.boatspeed.R;

public class AnchorAlertService extends Service implements LocationListener {

    public static final String ACTION_PROVIDER_DISABLED = "action.provider.disabled";
    public static final String ACTION_ALERT = "action.alert";
    public static final String INITIAL_LOCATION = "initialLocation";
    public static final String CURRENT_LOCATION = "currentLocation";
    public static final String CURRENT_DISTANCE = "currentDistance";
    public static final String ANCHOR_DISTANCE = "anchorDistance";
    /**
     * Action of the local broadcast that the activity's receiver filters on.
     */
    public static final String ANCHOR_BROADCAST = "AnchorAlertService.Broadcast";
    public static final String SETTING_ANCHOR_DISTANCE = "SETTING_ANCHOR_DISTANCE";
    
	public static final String SETTING_ANCHOR_ALERT_SERVICE_RUNNING = "SETTING_ANCHOR_ALERT_SERVICE_RUNNING";

	private Logger log = new Logger(getClass());
	
	private LocationManager locationManager = null;
	/**
	 * Radius in meters, set on each onStartCommand.
	 */
	private int anchorDistance;
	/**
	 * Null until the first fix; after that it is never moved.
	 */
	private Location anchorLocation;

	private int notificationId = 635;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		
		// first location received, set anchor location 
		if (anchorLocation == null) {
			anchorLocation = location;
		}
		
		// distanceTo gives meters; the first fix measures 0 against itself.
		float distance = anchorLocation.distanceTo(location);
		log.logDebug("Location changed: distance=" + distance);
		if (distance > anchorDistance) {
			// start the activity (again)
			Intent alertIntent = new Intent(this, AnchorAlertActivity.class);
			// NEW_TASK is needed to start an activity from a service; SINGLE_TOP avoids stacking a
			// second copy when the screen is already on top. This repeats on every fix beyond the
			// radius.
			alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			alertIntent.putExtra(ACTION_ALERT, true);
			startActivity(alertIntent);
		}
		
		showNotification(distance);

		// and broadcast current state
		Intent broadcastIntent = new Intent(ANCHOR_BROADCAST);
		broadcastIntent.putExtra(ANCHOR_DISTANCE, anchorDistance);
		broadcastIntent.putExtra(CURRENT_DISTANCE, distance);
		broadcastIntent.putExtra(INITIAL_LOCATION, anchorLocation);
		broadcastIntent.putExtra(CURRENT_LOCATION, location);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

	}
	
	private void showNotification(float distance) {
		Class<AnchorAlertActivity> activityClass = AnchorAlertActivity.class;
		String message = getString(R.string.anchor_alert_running, String.valueOf(Math.round(distance)), String.valueOf(anchorDistance));
		String title = getString(R.string.anchor_alert);
		NotificationCompat.Builder notificationBuilder = NotificationHelper.buildActivityNotification(this, activityClass, notificationId, title, message, null);
		Notification notification = notificationBuilder.build();
		// Uses id 1 every time, so each call replaces the notification text instead of adding a
		// notification.
		startForeground(1, notification);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		Intent alertIntent = new Intent(this, AnchorAlertActivity.class);
		alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		alertIntent.putExtra(ACTION_PROVIDER_DISABLED, true);
		this.startActivity(alertIntent);
		
		Intent broadcastIntent = new Intent(ANCHOR_BROADCAST);
		broadcastIntent.putExtra(ACTION_PROVIDER_DISABLED, true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		// stopSelf leads to onDestroy, which removes updates and clears the running flag.
		stopSelf();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        // The service enters the foreground before any check, so even the stopSelf paths below
        // pass through startForeground.
        showNotification(0);
            		
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
        if (intent != null) {
        	// The 25 applies only when the extra is missing.
        	anchorDistance = intent.getIntExtra(AnchorAlertService.SETTING_ANCHOR_DISTANCE, 25);
        } else {
        	// A restart by the system brings no intent: the distance chosen on the screen is used.
        	anchorDistance = AlertSettings.getInstance(this).getAnchorDistance();
        }

		try {
			// Only the GPS provider is used; if it is off, the service stops.
			if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

		        // The service continues if either fine or coarse permission is granted; only when
		        // both are missing does it stop.
		        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != (PackageManager.PERMISSION_GRANTED)) 
		        	&&
		        	(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != (PackageManager.PERMISSION_GRANTED))) {
					// still no permission to read locations
		        	// abort
		        	log.logException("Can't start location listener, permission not granted.", null);
		        	stopSelf();
					
				} else {

					// permission granted, so start location listener
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
                    setServiceRunning(true);
                    
				}
				
			} else {
				log.logException("Service not available", null);
				stopSelf();
			}

		} catch (Exception e) {
			// Exceptions are only logged; the service is not stopped here.
			log.logException(e.getMessage(), e);
		}
		
		log.logDebug("Service started.");

		// sticky
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

        // true also removes the notification.
        stopForeground(true);
		setServiceRunning(false);
        
        log.logDebug("Service stopped.");

	}

	private void setServiceRunning(boolean running) {
		// set running state
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putBoolean(SETTING_ANCHOR_ALERT_SERVICE_RUNNING, running);
	    // apply updates the in-memory preferences at once and writes them to disk in the
	    // background.
	    edit.apply();
	}
	

}
