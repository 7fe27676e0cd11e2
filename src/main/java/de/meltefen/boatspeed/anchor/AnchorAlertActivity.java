/*
 * Runs the anchor watch screen: a map fitted around the anchor with a ring of the chosen radius, a
 * text with current and allowed distance, and controls to start or stop the watch, pick the radius
 * and ringtone, or run a test. The watch itself runs in AnchorAlertService, which the start and
 * test buttons launch. The service sends the anchor, the latest fix and the distance as local
 * broadcasts, which AlertReceiver copies into anchorLocation, lastLocation and currentDistance.
 * The screen's own GPS listener also measures against that anchor. Both paths start the blinking
 * alert beyond the radius and stop it within, unless AlertSettings flags a test.
 */
package de.meltefen.boatspeed.anchor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.anchor.AlertSettings;
import app.anchor.GeoUtils;
import app.anchor.HeatmapOverlay;
import app.ui.DisplayFormat;
import app.ui.NotificationHelper;
import app.ui.BoatSpeedActivity;
import app.wind.LocationPanel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.navigation.CustomMap;
import de.meltefen.boatspeed.speed.SpeedTheme;

import org.osmdroid.events.MapEventsReceiver;

import export.BoundsBuilder;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.Marker;

import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

public class AnchorAlertActivity extends BoatSpeedActivity {

    /**
     * Package-visible so AnchorOverlay can read it while drawing; it also supplies the device
     * position when no fix is known.
     */
    CustomMap map = null;
    /**
     * Blink timer of startAlert; null when no blink runs, which is how startAlert avoids starting
     * a second one.
     */
    private CountDownTimer alertTimer;
    private AlertSettings settings;
    private TextView infoText;
    private ToggleButton startToggle;
    private LocationPanel locationPanel = null;
    /**
     * Metres from the anchor, rounded when it comes from a broadcast and truncated when it comes
     * from the screen's own fix.
     */
    private int currentDistance = 0;
    /**
     * Anchor point reported by the service; null before the first broadcast and after stopping.
     * AnchorOverlay reads it directly.
     */
    Location anchorLocation;
    /**
     * Replaced in onStart by the theme's alert colour.
     */
    private int alarmColor = Color.RED;

    /**
     * True for the 4000 ms of playRingtone's timer; stopAlert checks it.
     */
    private boolean ringing = false;
    /**
     * Map marker for the anchor; null when not shown, which updateAnchorSymbol uses to build it at
     * most once.
     */
    private Marker anchorOverlay = null;
    /**
     * Current blink phase: 0 (transparent) or alarmColor.
     */
    private int blinkColor = 0;
    private final AlertReceiver alertReceiver = new AlertReceiver();
    private final GpsListener gpsListener = new GpsListener();
    /**
     * Posts delayed retries of updateAnchorView until a position exists; emptied in onDestroy.
     */
    private final Handler retryHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configures osmdroid before the layout holding the map view is inflated.
        CustomMap.initOsmdroid(getApplicationContext());

        super.onCreate(savedInstanceState);
        layoutStub.setLayoutResource(R.layout.activity_anchor_new);
        layoutStub.inflate();
        setTitle(R.string.aalert);
        infoText = findViewById(R.id.aa_infotext);
        infoText.setText(getString(R.string.waiting_for_gps));
        startToggle = findViewById(R.id.aa_start);
        startToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A checked toggle shows red text, an unchecked one white.
                if (isChecked) {
                    compoundButton.setTextColor(Color.RED);
                } else {
                    compoundButton.setTextColor(Color.WHITE);
                }
            }
        });
        this.settings = AlertSettings.getInstance(this);
        locationPanel = new LocationPanel(this);
        map = findMap(R.id.map);
        // On a first start a new bundle is used, so the map option can still be passed and the
        // reads below give null and 0.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        // Passed to setupMap through the same bundle.
        savedInstanceState.putBoolean("showLargeSymbols", false);
        map.setupMap(savedInstanceState, windSettings);
        // Reads back what onSaveInstanceState stored; a missing key gives a null location or a
        // distance of 0.
        anchorLocation = savedInstanceState.getParcelable("anchorLocation");
        lastLocation = savedInstanceState.getParcelable("currentLocation");
        currentDistance = savedInstanceState.getInt("currentDistance");

        // Overlays draw in list order, so the heatmap at index 1 is drawn over the anchor ring,
        // and the marker appended later is drawn over both.
        map.getOverlayManager().add(0, new AnchorOverlay(this));
        map.getOverlayManager().add(1, new HeatmapOverlay(this));
        // The map follows the device until a watch starts; onButtonClick turns this off on start
        // and on again on stop.
        map.setFollowingLocation(true);

        map.addEventsReceiver(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                updateAnchorView();
                return true;
            }
            @Override
            public boolean longPressHelper(GeoPoint geoPoint) {
                // Long presses are not consumed, so the map handles them itself.
                return false;
            }
        });
    }

    /**
     * Receives the service's local broadcasts; registered in onStart and removed in onStop.
     */
    private class AlertReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A provider-disabled broadcast carries no locations or distance, so both locations
            // become null and the distance 0. The stop below then clears the blink before
            // showProviderDisabled starts it again.
            anchorLocation = intent.getParcelableExtra("initialLocation");
            lastLocation = intent.getParcelableExtra("currentLocation");

            // Rounded from the float: 20.6 m becomes 21, which exceeds a 20 m radius.
            currentDistance = Math.round(intent.getFloatExtra("currentDistance", 0));
            // Builds the marker only if none exists yet, so it stays at the first anchor position
            // received.
            updateAnchorSymbol(true);

            // While a test is flagged, the distance neither starts nor stops the blink; the test
            // alarm arrives through onStart instead.
            if (!settings.isTestAlert()) {
                if (currentDistance > getAnchorDistance()) {
                    startAlert();
                } else {
                    stopAlert();
                }
            }
            if (intent.getBooleanExtra("action.provider.disabled", false)) {
                showProviderDisabled();
            }
        }
    }

    /**
     * Blinks the info text. One blink cycle runs at most on this screen. It lasts 200 *
     * 100 = 20000 ms with a tick each 1000 ms, about 20 colour flips. onFinish nulls the timer so
     * a later alert can start a new one.
     */
    private void startAlert() {
        AppLog.logDebug("ALERT");
        if (alertTimer == null) {
            alertTimer = new CountDownTimer(200 * 100, 1000) {
                @Override
                public void onTick(long l) {

                    // Flips between transparent and alarmColor on each 1000 ms tick.
                    blinkColor = blinkColor == 0 ? alarmColor : 0;
                    // An unchecked toggle shows no blink, but the timer still runs to its end.
                    if (startToggle.isChecked()) {
                        infoText.setBackgroundColor(blinkColor);
                    } else {
                        infoText.setBackgroundColor(0);
                    }
                    infoText.invalidate();
                }

                @Override
                public void onFinish() {
                    infoText.setBackgroundColor(0);
                    infoText.invalidate();
                    // Releasing the timer lets the next startAlert call create a new one.
                    alertTimer = null;
                }
            }.start();
        }
    }

    /**
     * Twenty labels, 5, 10, ... 100; index i holds (i + 1) * 5.
     */
    private String[] buildDistanceOptions() {
        List<String> fields = new LinkedList<>();
        for (int i = 5; i <= 100; i += 5) {
            fields.add(String.valueOf(i));
        }
        return fields.toArray(new String[0]);
    }


    /**
     * Alert wenn GPS deaktiviert wurde
     */
    private void showProviderDisabled() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.provider_disabled)
                    .setTitle(R.string.warning)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            ;
        } catch (Exception e) {
            AppLog.logException(e, e);
        }
        // Starts the blink and checks the toggle, so a disabled GPS is flagged like an alarm.
        startAlert();
        startToggle.setChecked(true);
    }

    private void playRingtone() {
        // Stopping before play makes a tone that is already playing start again from the
        // beginning.
        final Ringtone ringtone = settings.getRingtone();
        ringtone.stop();
        ringtone.play();
        ringing = true;
        // Ends the preview after about 4000 ms; onTick has nothing to do.
        new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                ringtone.stop();
                ringing = false;
            }
        }.start();
        Toast.makeText(this, R.string.play_ringtone, Toast.LENGTH_LONG).show();
    }

    public void chooseDistance(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_anchor_distance));
        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        // The picker works on indexes 0 to 19 and shows the labels in their place.
        picker.setMaxValue(buildDistanceOptions().length - 1);
        picker.setDisplayedValues(buildDistanceOptions());
        // Maps the stored radius to an index. 25 m gives 25 / 5 - 1 = 4, label 25; 7 m gives 0,
        // label 5; 3 m gives -1, which is raised to 0.
        picker.setValue(Math.max(0, getAnchorDistance() / 5 - 1));
        builder.setView(picker);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int field = picker.getValue();
                // Checks the index before reading from a newly built label array.
                if (field < buildDistanceOptions().length) {
                    int newDistance = Integer.parseInt(buildDistanceOptions()[field]);
                    SharedPreferences.Editor editor = getAppPreferences().edit();
                    // Stored in the app preferences under the same key that the service start
                    // intent uses for the radius.
                    editor.putInt("SETTING_ANCHOR_DISTANCE", newDistance);
                    editor.apply();
                    // Both the text and the zoom are refreshed so they match the new radius.
                    updateInfoText();
                    updateAnchorView();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void chooseRingtone(View v) {
        // Stops any tone still playing before the picker opens.
        settings.getRingtone().stop();
        // Opens the system picker limited to alarm tones, with the default entry shown and silence
        // hidden. The result returns to onActivityResult under request code 1.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, settings.getRingtoneUri());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected int[] getDisabledMenuIds() {
        // Turns off the menu entry for this same screen.
        return new int[] {R.id.menu_aalert};
    }

    /**
     * Radius in metres from AlertSettings, the same settings object the service compares against.
     */
    public int getAnchorDistance() {
        return settings.getAnchorDistance();
    }

    @Override
    protected void onProvidersReady(LocationManager lm) {
        // Needs fine location; without it the screen gets no fixes of its own and relies on the
        // service broadcasts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Requests the screen's own fixes every 2000 ms, regardless of movement, handled by
            // GpsListener.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, gpsListener);
            updateAnchorView();
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateInfoText() {
        int distance = getAnchorDistance();
        if (anchorLocation != null) {
            infoText.setText(Math.round(currentDistance) + " / " + Math.round(distance) + " m");
        } else {
            if (lastLocation != null) {
                infoText.setText(Math.round(distance) + " m");
            } else {
                infoText.setText(getString(R.string.waiting_for_gps) + " / " + Math.round(distance) + " m");
            }
        }
    }

    /**
     * With show true, the marker is built once, and only when both an anchor and a map exist. With
     * show false it is removed, so the next call builds it again at the anchor known then.
     */
    private void updateAnchorSymbol(boolean show) {
        if (show) {
            if (anchorOverlay == null) {
                if (anchorLocation != null && map != null) {
                    try {
                        anchorOverlay = new Marker(map);
                        // Below Lollipop the marker keeps its default icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            anchorOverlay.setIcon(getDrawable(R.drawable.anchor));
                        }
                        // A click or long click on the info window closes it, in place of the
                        // default touch handling.
                        View v = anchorOverlay.getInfoWindow().getView();
                        v.setOnTouchListener(null);
                        v.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                anchorOverlay.closeInfoWindow();
                                return true;
                            }
                        });
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                anchorOverlay.closeInfoWindow();
                            }
                        });
                        map.getOverlayManager().add(anchorOverlay);
                        anchorOverlay.setPosition(new GeoPoint(anchorLocation));
                        // The title shows the anchor as latitude - longitude in the app's
                        // coordinate format.
                        String title = DisplayFormat.formatCoordinate(anchorLocation.getLatitude(), DisplayFormat.CoordinateAxis.LAT);
                        title += " - ";
                        title += DisplayFormat.formatCoordinate(anchorLocation.getLongitude(), DisplayFormat.CoordinateAxis.LNG);
                        anchorOverlay.setTitle(title);
                        anchorOverlay.setVisible(true);
                    } catch (Exception e) {
                        AppLog.logException("Error creating anchor symbol", e);
                        // A failed build leaves no marker, so the next call tries again.
                        anchorOverlay = null;
                    }
                }
            }
        } else {
            if (anchorOverlay != null) {
                map.getOverlayManager().remove(anchorOverlay);
                anchorOverlay = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // A cancelled picker returns no picked URI, so the stored tone is kept.
            if (data != null && data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    settings.setRingtoneUri(uri.toString());
                    // Plays the new tone as a short preview.
                    playRingtone();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears the test flag. A running ringtone preview is left alone. cancel() does not call
     * onFinish, so it is called by hand to clear the background and release the timer.
     */
    private void stopAlert() {
        settings.setTestAlert(false);
        if (!ringing) {
            settings.getRingtone().stop();
        }
        if (alertTimer != null) {
            alertTimer.cancel();
            alertTimer.onFinish();
        }
    }

    /**
     * Starts or stops the watch depending on the stored running flag, not on the toggle's state.
     */
    public void onButtonClick(View v) {
        if (!settings.isAlertServiceRunning()) {
            // On start it checks the providers, plays the tone for about 4 s, marks the watch
            // running and launches the service with the radius.
            checkLocationProviders();
            playRingtone();

            settings.setAlertServiceRunning(true);
            Intent alarmIntent = new Intent(AnchorAlertActivity.this, AnchorAlertService.class);
            alarmIntent.putExtra("SETTING_ANCHOR_DISTANCE", getAnchorDistance());
            startService(alarmIntent);
            // While the watch runs, the view stays on the anchor instead of following the device.
            map.setFollowingLocation(false);
            updateAnchorView();
        } else {
            // On stop no stop call reaches the service; at its next fix it sees the cleared flag,
            // stops its tone and then stops itself.
            settings.setAlertServiceRunning(false);
            settings.setTestAlert(false);
            updateAnchorSymbol(false);
            settings.getRingtone().stop();
            if (alertTimer != null) {
                alertTimer.cancel();
                alertTimer.onFinish();
            }
            map.setFollowingLocation(true);
            // Clears the anchor and distance, so the text and the ring fall back to the current
            // position.
            anchorLocation = null;
            currentDistance = 0;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Locations are stored only when they are known; on a restore, onCreate then reads null
        // for the missing ones.
        savedInstanceState.putBoolean("running", startToggle.isChecked());
        if (anchorLocation != null) {
            savedInstanceState.putParcelable("anchorLocation", anchorLocation);
        }
        if (lastLocation != null) {
            savedInstanceState.putParcelable("currentLocation", lastLocation);
        }
        savedInstanceState.putInt("currentDistance", currentDistance);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The toggle follows the stored flag, which the service clears in onDestroy. A
        // provider-disabled start below checks it again so its blink shows.
        startToggle.setChecked(settings.isAlertServiceRunning());
        Intent intent = getIntent();
        AppLog.logDebug("Intent= " + intent);
        if (intent != null) {
            // An alarm from the service (action.alert) or a flagged test marks the watch running
            // and starts the blink.
            if (intent.getBooleanExtra("action.alert", false) || settings.isTestAlert()) {
                settings.setAlertServiceRunning(true);
                startAlert();
            } else {
                // When the service stopped because GPS was disabled, the watch is marked stopped,
                // any blink ends, and the warning is shown, which starts the blink again.
                if (intent.getBooleanExtra("action.provider.disabled", false)) {
                    settings.setAlertServiceRunning(false);
                    stopAlert();
                    showProviderDisabled();
                }
            }
            // Clearing the intent stops a later onStart from repeating the same alarm or warning.
            setIntent(null);
        }
        checkLocationProviders();
        // The theme colour is read on each start, before new blink ticks use it.
        alarmColor = SpeedTheme.getAlertColor(this);
        // Only broadcasts with this action reach AlertReceiver; the service sends them under the
        // same name.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("AnchorAlertService.Broadcast"));
        updateAnchorView();
        updateInfoText();
    }

    @Override
    protected void onStop() {
        // onStart registers both again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // cancel alone does not run onFinish, so the background colour is left as it is.
        if (alertTimer != null) {
            alertTimer.cancel();
        }
        // Drops pending updateAnchorView retries, so none runs after destroy.
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void updateAnchorView() {
        // The centre is the anchor, else the last fix, else the map's own position.
        Location base = anchorLocation != null ? anchorLocation : lastLocation;
        GeoPoint center = base == null ? map.getMyLocation() : new GeoPoint(base);
        if (center == null) {
            // retry later when position could not be determined yet; one retry waits at most
            retryHandler.removeCallbacksAndMessages(null);
            // Tries again every 1000 ms until some position is known.
            retryHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateAnchorView();
                }
            }, 1000);
            return;
        }
        BoundsBuilder b = new BoundsBuilder();
        b.include(center);

        // Fits a box around the ring with a margin. A 20 m radius gives (20 + 1) * 1.3 = 27.3 m,
        // and the points at 0, 90, 180 and 270 from the centre span the box.
        double radius = (getAnchorDistance() + 1) * 1.3;
        for (int i = 0; i < 360; i += 90) {
            GeoPoint pt = GeoUtils.destinationPoint(center, radius, i);
            b.include(pt);
        }
        // Adds the current fix, so a boat outside the ring stays on screen.
        if (lastLocation != null) {
            b.include(new GeoPoint(lastLocation));
        }
        if (map != null) {
            map.zoomToBoundingBox(b.toBoundingBox(), true);
            GeoPoint loc = map.getMyLocation();
            if (loc != null) {
                // The location panel shows the map's own position after each fit.
                locationPanel.update(NotificationHelper.toLocation(loc));
            }
        }
    }

    /**
     * Starts the service with the test flag set and sends the app to the background. The service
     * counts down about 10 s, then rings and brings this screen back with action.alert.
     */
    public void testAlert(View view) {
        settings.setTestAlert(true);
        settings.setAlertServiceRunning(true);
        Toast.makeText(this, R.string.explain_test_alert, Toast.LENGTH_LONG).show();
        Intent alarmIntent = new Intent(AnchorAlertActivity.this, AnchorAlertService.class);
        alarmIntent.putExtra("SETTING_ANCHOR_DISTANCE", getAnchorDistance());
        startService(alarmIntent);
        moveTaskToBack(true);
    }

    /**
     * Handles the screen's own fixes, requested in onProvidersReady and removed in onStop.
     */
    private class GpsListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // lastLocation takes whatever locationPanel.update returns for this fix.
            lastLocation = locationPanel.update(location);
            if (anchorLocation != null) {
                // Truncated distance to the service's anchor: 20.9 m gives 20, which does not
                // exceed a 20 m radius.
                currentDistance = (int) anchorLocation.distanceTo(location);
                if (!settings.isTestAlert()) {
                    if (currentDistance > getAnchorDistance()) {
                        startAlert();
                    } else {
                        stopAlert();
                    }
                }
            }
            updateInfoText();
            // The marker and the toggle follow the stored running flag on every fix, so a watch
            // the service has ended shows as stopped.
            updateAnchorSymbol(settings.isAlertServiceRunning());
            startToggle.setChecked(settings.isAlertServiceRunning());
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Gives the same warning and blink as the service's provider-disabled broadcast.
            showProviderDisabled();
        }

        @Override
        public void onProviderEnabled(String provider) {
            AppLog.logInfo("onProviderEnabled" + provider);
            // Runs the provider check again when GPS comes back.
            checkLocationProviders();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
