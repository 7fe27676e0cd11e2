/*
 * Screen for an anchor watch. The start button leads, through the location provider check, to
 * onProvidersReady, which starts AnchorAlertService with the chosen radius. The service then
 * reports each fix by local broadcast to AlertReceiver, which copies the anchor, the current
 * position and the distance into fields and redraws everything through updateViews. The alarm
 * plays a ringtone and blinks the distance view in the alert color. It starts when a reported
 * distance exceeds the radius, when the service relaunches the screen with an alert or
 * provider-disabled extra, or when a provider-disabled broadcast arrives. The timer, ringtone and
 * distance view are static, so they are shared between instances of the screen. The radius and the
 * tone URI are kept in preferences.
 */
package de.meltefen.boatspeed.other;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.ui.NotificationHelper;
import app.ui.BoatSpeedActivity;
import app.ui.DisplayFormat;
import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.speed.SpeedTheme;
import de.meltefen.boatspeed.speed.SpeedView;

import java.util.LinkedList;
import java.util.List;

public class AnchorAlertActivity extends BoatSpeedActivity {

	/**
	 * Alarm radius in meters; replaced in onCreate by the stored setting (default 20) and later by
	 * the value each service broadcast carries.
	 */
	private int targetDistance = 20;
	
	private TextView anchorLatView;
	private TextView anchorLongView;
	private TextView currentLatView;
	private TextView currentLongView;
	private TextView distanceView;

	private Button changeDistanceButton;
	/**
	 * Labels "5" to "100" in steps of 5, built once by getDistanceOptions and shared by all
	 * instances.
	 */
	private static String[] distanceOptions;
	
	private Button actionButton;
	/**
	 * Static: the alert timer's callbacks draw on whichever view onCreate assigned last.
	 */
	private static SpeedView speedView;
	
	private Location anchorLocation;
	private Location currentLocation;
	/**
	 * Rounded meters from anchor to current fix, as last reported by the service; 0 until the
	 * first report and after each new start.
	 */
	private int currentDistance = 0; 
	
	/**
	 * At most one timer exists: startAlarm creates one only while this is null, and onFinish sets
	 * it back to null.
	 */
	private static CountDownTimer alertTimer;
	private Uri ringtoneUri = null;
	/**
	 * Cached by loadRingtone across instances; onActivityResult sets it to null so a newly picked
	 * tone gets loaded.
	 */
	private static Ringtone ringtone;
	private int alertColor = Color.RED;
    private boolean running = false;
    /**
     * Toggles between 0 (transparent) and alertColor on each timer tick.
     */
    private int blinkColor = 0;
    private final AlertReceiver alertReceiver = new AlertReceiver();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		layoutStub.setLayoutResource(R.layout.activity_aanchor);
		layoutStub.inflate();
		setTitle(R.string.aalert);
		
		speedView = findViewById(R.id.viewSpeed);
		speedView.setValueAndLabel(getString(R.string.waiting_for_gps), "");
		
		distanceView = findViewById(R.id.viewSetDistance);
		changeDistanceButton = findViewById(R.id.changeTargetDistance);
		actionButton = findViewById(R.id.button);

		registerForContextMenu(speedView);
		registerForContextMenu(distanceView);
		registerForContextMenu(changeDistanceButton);
		
		// loadTargetDistance has already set the field, so setTargetDistance sees no change and
		// only writes the label, without saving or restarting the service.
		targetDistance = loadTargetDistance();
		setTargetDistance(targetDistance);
		
		anchorLatView = findViewById(R.id.viewAnchorLat);
		anchorLongView = findViewById(R.id.viewAnchorLong);
		currentLatView = findViewById(R.id.currentLat);
		currentLongView = findViewById(R.id.curentLong);
		registerPositionViews(anchorLatView, anchorLongView);
		
		
		// The service writes this flag as true once location updates are requested and as false on
		// destroy, so a reopened screen shows Stop while a watch is active.
		running = getAppPreferences().getBoolean(AnchorAlertService.SETTING_ANCHOR_ALERT_SERVICE_RUNNING, false) ;
		
		// Restored values override the radius just loaded from preferences.
		if (savedInstanceState != null) {
			anchorLocation = savedInstanceState.getParcelable("anchorLocation");
			currentLocation = savedInstanceState.getParcelable("currentLocation");
			currentDistance = savedInstanceState.getInt("currentDistance");
			targetDistance = savedInstanceState.getInt("targetDistance");
		} 

		updateViews();
		
		// check if called from AnchorAlertService 
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// An alert extra means the service measured a distance beyond the radius, so the alarm
			// starts at once.
			if (startIntent.getBooleanExtra(AnchorAlertService.ACTION_ALERT, false)) {
				running = true;
				updateViews();
				startAlarm();
			} else if (startIntent.getBooleanExtra(AnchorAlertService.ACTION_PROVIDER_DISABLED, false)) {
				running = true;
				updateViews();
				showProviderDisabled();
			}
		}
		
		// get the alert color in preferences
		alertColor = SpeedTheme.getAlertColor(this);
		// register for updates from AnchorAlertService
		LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter(AnchorAlertService.ANCHOR_BROADCAST));
		
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
		super.onDestroy();
	}

	/**
	 * Replaces the distance label with a provider-disabled message, then sounds the same alarm as
	 * an exceeded radius.
	 */
	private void showProviderDisabled() {
		speedView.setValueAndLabel(getString(R.string.provider_disabled), "");
		startAlarm();
	}

	/**
	 * Redraws all views from fields only. The large view shows "waiting for GPS" only while
	 * running with no fix; otherwise it shows the rounded distance, for example "0 m" before the
	 * first start.
	 */
	@SuppressLint("SetTextI18n")
	private void updateViews() {
		
		if (anchorLocation != null) {
			anchorLatView.setText(DisplayFormat.formatCoordinate(anchorLocation.getLatitude(), DisplayFormat.CoordinateAxis.LAT));
			anchorLongView.setText(DisplayFormat.formatCoordinate(anchorLocation.getLongitude(), DisplayFormat.CoordinateAxis.LNG));
		} else {
			anchorLatView.setText("");
			anchorLongView.setText("");
		}
		if (currentLocation != null) {
			currentLatView.setText(DisplayFormat.formatCoordinate(currentLocation.getLatitude(), DisplayFormat.CoordinateAxis.LAT));
			currentLongView.setText(DisplayFormat.formatCoordinate(currentLocation.getLongitude(), DisplayFormat.CoordinateAxis.LNG));
		} else {
			currentLatView.setText("");
			currentLongView.setText("");
		}
		
		if (running && currentLocation == null) {
			speedView.setValueAndLabel(getString(R.string.waiting_for_gps), "");
		} else {
			speedView.setValueAndLabel( String.valueOf(currentDistance), "m");
		}

		distanceView.setText(targetDistance + "m");
		
		if (running) {
			actionButton.setText(R.string.stop);
			actionButton.setBackgroundColor(alertColor);
		} else {
			actionButton.setText(R.string.start);
			actionButton.setBackgroundColor(SpeedTheme.getThemeColor(this, R.attr.colorButtonNormal));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("running", running);
		// Locations are stored only when set, so after a restore onCreate reads null for them,
		// which matches the unset state.
		if (anchorLocation != null) {
			outState.putParcelable("anchorLocation", anchorLocation);
		}
		if (currentLocation != null) {
			outState.putParcelable("currentLocation", currentLocation);
		}
		outState.putInt("currentDistance", currentDistance);
		outState.putInt("targetDistance", targetDistance);
		
		super.onSaveInstanceState(outState);
	}

	// starts the anchor alert or stops a running one
	public void onButtonClick(View v) {

		// running becomes true in onProvidersReady, not here.
		if (!running) {
			
			checkLocationProviders();
			
		} else {

			running = false;
			
			if (ringtone != null && ringtone.isPlaying()) {
				ringtone.stop();
			}
			// cancel does not call onFinish, so it is called by hand to clear the blink background
			// and null the static timer, letting the next alarm create a new one.
			if (alertTimer != null) {
				alertTimer.cancel();
				alertTimer.onFinish();
			}

			updateViews();
			
			// handle the service 
			Intent service = new Intent(this, AnchorAlertService.class);
			// The service's onDestroy removes location updates, the notification and the running
			// flag.
			stopService(service);
			
		}
	}

	/**
	 * Falls back to the current field value if reading the preference throws, e.g. when the key
	 * holds a non-int value.
	 */
	private int loadTargetDistance() {
		int distance = targetDistance;
		try {
			distance = getAppPreferences().getInt(AnchorAlertService.SETTING_ANCHOR_DISTANCE, 20);
		} catch (Exception e) {
			AppLog.logException(e, e);
		}
		return distance;
	}
	
	@SuppressLint("SetTextI18n")
	private void setTargetDistance(int distance) {
		// Only a real change is saved. With a watch running, the two calls first stop the service
		// and then take the start path again, so a new service gets the new radius.
		boolean modified = targetDistance != distance;
		targetDistance = distance;
		distanceView.setText(Math.round(targetDistance) + " m");

		if (modified) {
			saveSetting(AnchorAlertService.SETTING_ANCHOR_DISTANCE, targetDistance);
			if (running) {
				onButtonClick(null);
				onButtonClick(null);
			}
		}

	}

	/**
	 * The registered views get no menu items; a long press serves as a trigger. On the distance
	 * label it opens the distance dialog, on the speed view the ringtone picker, and the
	 * change-distance button falls to the default handling.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v != null) {
			if (v.equals(distanceView))  {
				chooseDistance(null);
			} else if (v.equals(speedView)) {
				chooseRingtone();
			} else {
				super.onCreateContextMenu(menu, v, menuInfo);
			}
		}
	}

	private void chooseRingtone() {

		// Lists alarm sounds only, hides silent and offers the default; request code 1 is the one
		// onActivityResult checks.
		Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_ALARM);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		if (ringtoneUri != null) {
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
		}
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		startActivityForResult(i, 1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1) {
			// Without a picked URI, for example when data is null, the saved tone stays as it was.
			if (data != null && data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
				Uri uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					// Stored under the key loadRingtone reads.
					saveSetting("SETTING_RINGTONE_URI", uri.toString());
					// reload the chosen tone on the next alarm
					if (ringtone != null && !ringtone.isPlaying()) {
						ringtone = null;
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Alarm
	public void startAlarm() {
		// This local shadows the static field; loadRingtone also stores the tone there, so
		// onButtonClick can stop it.
		Ringtone ringtone = loadRingtone();
		if (ringtone != null && !ringtone.isPlaying()) {
			ringtone.play();
		}

		if (alertTimer == null) {
			// 40 s at one tick per second gives about 40 toggles, so the view blinks once a second
			// for 40 s; ticks while not running paint it transparent.
			alertTimer = new CountDownTimer(40000, 1000) {
				public void onTick(long millisUntilFinished) {
					blinkColor = blinkColor == 0 ? alertColor : 0;
					if (running) {
						speedView.setBackgroundColor(blinkColor);
					} else {
						speedView.setBackgroundColor(0);
					}
					speedView.invalidate();
				}

				public void onFinish() {
					speedView.setBackgroundColor(0);
					alertTimer = null;
				}
			}.start();
		}
	}

	/**
	 * Returns the cached tone, else the tone for the saved URI, else the default alarm tone. A
	 * saved URI that throws is deleted from preferences so it is not tried again.
	 */
	public Ringtone loadRingtone() {
		if (ringtone == null) {
			String uri = getAppPreferences().getString("SETTING_RINGTONE_URI", null);
			if (uri != null) {
				try {
					ringtoneUri = Uri.parse(uri);
					ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
				} catch (Exception e) {
					AppLog.logException("Error getting uri for " + uri, e);
					getAppPreferences().edit().remove("SETTING_RINGTONE_URI").apply();
				}
			}
			if (ringtone == null) {
				ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
			}
		}

		return ringtone;

	}

	@Override
	protected void onProvidersReady(LocationManager locationManager) {
		// Clears the previous watch's positions so the screen waits for the first fix, and passes
		// the radius to the service as an extra.
		running = true;
		anchorLocation = null;
		currentLocation = null;
		currentDistance = 0;
		updateViews();
		
		Intent service = new Intent(this, AnchorAlertService.class);
		service.putExtra(AnchorAlertService.SETTING_ANCHOR_DISTANCE, targetDistance);
		startService(service);
	}

	/**
	 * Handles both kinds of service broadcast. A provider-disabled broadcast has no location
	 * extras, so both positions become null, the distance 0 and the radius keeps its value, and
	 * showProviderDisabled then replaces the waiting label.
	 */
	private class AlertReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			running = true;
			anchorLocation = intent.getParcelableExtra(AnchorAlertService.INITIAL_LOCATION);
			currentLocation = intent.getParcelableExtra(AnchorAlertService.CURRENT_LOCATION);
			// Rounded before the comparison below: with a 20 m radius, 20.4 m becomes 20 and does
			// not alarm here, while 20.6 becomes 21 and does. The service compares the raw float.
			currentDistance = Math.round(intent.getFloatExtra(AnchorAlertService.CURRENT_DISTANCE, 0));
			targetDistance = intent.getIntExtra(AnchorAlertService.ANCHOR_DISTANCE, targetDistance);
			
			updateViews();
			
			if (currentDistance > targetDistance) {
				startAlarm();
			}
			
			if (intent.getBooleanExtra(AnchorAlertService.ACTION_PROVIDER_DISABLED, false)) {
				showProviderDisabled();
			}
			
		}

	}

	public void chooseDistance(View v) { 

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_anchor_distance));

		final NumberPicker picker = new NumberPicker(this);
		picker.setMinValue(0);
		picker.setMaxValue(getDistanceOptions().length - 1);
		picker.setDisplayedValues(getDistanceOptions());
		// index of the current distance in the options
		int value = Math.max(0, targetDistance/5 - 1);
		picker.setValue(value);
		builder.setView(picker);
		
		builder.setCancelable(true);
		
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int value = picker.getValue();
				Log.d(getClass().getName(), "Which = " + value);
				if (value < getDistanceOptions().length) {
					// The label is parsed back to meters: index 3 holds "20", which becomes 20.
					int distance = Integer.valueOf(getDistanceOptions()[value]);
					setTargetDistance(distance);
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		
	}

	private String[] getDistanceOptions() {
		if (distanceOptions == null) {
			List<String> list = new LinkedList<>();
			// Gives 20 labels; index i holds 5 * (i + 1).
			for (int i = 5; i <= 100; i=i+5) {
				list.add(String.valueOf(i));
			}
			distanceOptions = list.toArray(new String[list.size()]);
		}
		return distanceOptions;
	}

	@Override
	protected int[] getDisabledMenuIds() {
		// The id of this screen's own menu entry, handed to the base activity.
		return new int[] { R.id.menu_aalert };
	}
	
}
