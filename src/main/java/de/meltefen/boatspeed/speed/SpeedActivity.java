/*
 * Screen that shows GPS speed, bearing, VMG and heeling in large views and can read speed and
 * heading aloud. onCreate builds the settings, applies the night theme, inflates the layout and
 * wires the views according to the settings. onResume reloads the speed unit and checks the
 * location providers, and onProvidersReady requests GPS fixes every 2 s. Each fix in
 * onLocationChanged updates bearing, VMG and speed, and then speak decides what is due. A long
 * press on a view opens its settings dialog, and the last speed survives recreation through the
 * saved instance state.
 */
package de.meltefen.boatspeed.speed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.ui.DisplayFormat;
import app.ui.BoatSpeedActivity;
import app.wind.BarChartView;
import app.wind.LocationPanel;
import app.wind.WindDialog;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.navigation.NavigationActivity;

import java.util.Arrays;

/**
 * Reference implementation of a BoatSpeed app.
 */
public class SpeedActivity extends BoatSpeedActivity implements LocationListener {

    protected SpeedView speedView = null;
    protected SpeedView bearingView = null;
    private VmgView vmgView = null;
    protected HeelingView heelingView = null;

    private LocationPanel locationPanel = null;
    protected SpeedSettings settings = null;

    /**
     * Last displayed speed in the location's own units, reused when the unit changes, for speech,
     * and across recreation.
     */
    private float lastSpeed = 0;
    /**
     * Times in ms of the last spoken speed and heading; starting at 0, the first check passes for
     * any interval other than NONE.
     */
    private long lastSpeechTime = 0;
    private long lastHeadingSpeechTime = 0;
    /**
     * Menu id of the display unit, refreshed from windSettings in onResume.
     */
    private int speedUnit = R.id.menu_kph;

    /**
     * Creates and inits all views.
     *
     * @param state The saved instance state
     */
    private void setupViews(Bundle state) {
        // There is no null check here, so any layout supplied by setupLayout must contain
        // viewSpeed.
        speedView = findViewById(R.id.viewSpeed);
        if (state != null) {
            // Restores the value written in onSaveInstanceState.
            lastSpeed = state.getFloat("SETTING_LAST_SPEED");
        }
        registerForContextMenu(speedView);
        // Only the exact SpeedActivity class gets the top-speed bar chart behind the speed.
        if (isBaseSpeedActivity() && settings.isShowTopSpeed()) {
            speedView.setBackgroundProvider(new BarChartView());
        }

        bearingView = findViewById(R.id.viewBearing);
        if (bearingView != null) {
            bearingView.setValueAndLabel("0°", getResourceString(R.string.showBearing));
            if (settings.isShowBearing()) {
                bearingView.setVisibility(View.VISIBLE);
            } else {
                bearingView.setVisibility(View.GONE);
            }
            registerForContextMenu(bearingView);
        }

        vmgView = findViewById(R.id.viewVmg);
        if (vmgView != null) {
            if (settings.isShowVmg()) {
                vmgView.setVisibility(View.VISIBLE);
            } else {
                vmgView.setVisibility(View.GONE);
            }
            // windSettings is inherited; updateFromLocation reads it, so it is set here before any
            // fix arrives.
            vmgView.setConfig(windSettings);
            registerForContextMenu(vmgView);
        }

        heelingView = findViewById(R.id.viewHeeling);
        if (heelingView != null) {
            if (settings.isShowHeeling()) {
                heelingView.setVisibility(View.VISIBLE);
            } else {
                heelingView.setVisibility(View.GONE);
            }
            registerForContextMenu(heelingView);
        }
        // The container for the secondary views is hidden when none of the views it can show is
        // enabled: heeling and bearing in landscape, heeling and VMG in portrait.
        if (findViewById(R.id.speed_hide_layout) != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.speed_hide_layout).setVisibility((settings.isShowHeeling() || settings.isShowBearing()) ? View.VISIBLE : View.GONE);
            } else {
                findViewById(R.id.speed_hide_layout).setVisibility((settings.isShowHeeling() || settings.isShowVmg()) ? View.VISIBLE : View.GONE);
            }
        }
        if (SpeedTheme.isNightMode(this)) {
            // Arrays.asList accepts nulls, hence the check for each view that is absent from the
            // layout.
            for (View backgroundView : Arrays.asList(heelingView, bearingView, speedView, vmgView)) {
                if (backgroundView != null) {
                    backgroundView.setBackground(getResources().getDrawable(R.drawable.border_dark));
                }
            }
            setTitle(Html.fromHtml("<span style='color:red'>" + getText(R.string.boatspeed) + "</span>"));
        }
    }

    /**
     * Updates the speed view.
     *
     * @param speed the new speed
     */
    private void updateSpeed(float speed) {
        if (speedView != null) {
            // lastSpeed is updated only while the speed view exists.
            lastSpeed = speed;
            speedView.setValueAndLabel(DisplayFormat.formatAbsSpeed(speed, speedUnit), DisplayFormat.speedUnit(speedUnit));
        }
    }

    @Override
    protected void onSpeedUnitChanged(int newUnitId) {
        speedUnit = newUnitId;
        // Redraws the last speed in the new unit before the base class handles the change.
        updateSpeed(lastSpeed);
        super.onSpeedUnitChanged(newUnitId);
    }

    @Override
    protected int[] getDisabledMenuIds() {
        return new int[]{R.id.menu_speed};
    }

    /**
     * Sets up the layout.
     *
     * @param state The saved instance state
     */
    protected void setupLayout(Bundle state) {
        // Inflates into the inherited stub; a subclass can override this to supply another layout
        // before setupViews looks up its views.
        layoutStub.setLayoutResource(R.layout.activity_speed);
        layoutStub.inflate();
        setTitle(R.string.boatspeed);
    }

    /**
     * @return True, if called from {@link SpeedActivity}.
     */
    protected boolean isBaseSpeedActivity() {
        // Exact class match, so any subclass returns false.
        return SpeedActivity.class.equals(this.getClass());
    }

    /**
     * Speaks the speed and, if due, the heading.
     *
     * @param heading The current bearing as string.
     */
    protected void speak(String heading) {
        long now = System.currentTimeMillis();
        String text = "";
        // Speed and heading have separate timers, and NONE uses Long.MAX_VALUE, so its check never
        // passes. For example, with a 10 s speed interval and a 60 s heading interval, a call 12 s
        // after the last speed and 30 s after the last heading speaks only the speed.
        if (now - lastSpeechTime > settings.getSpeedSpeech().getIntervalMillis()) {
            text += DisplayFormat.formatAbsSpeed(lastSpeed, speedUnit) + " " + DisplayFormat.speedUnit(speedUnit) + ". ";
            lastSpeechTime = now;
        }
        if (now - lastHeadingSpeechTime > settings.getHeadingSpeech().getIntervalMillis()) {
            text += heading + ". ";
            lastHeadingSpeechTime = now;
        }
        // Nothing is spoken when neither part was due.
        if (!text.isEmpty()) {
            speechAnnouncer.speak(text);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Requests GPS location updates if the location permission is granted.
     *
     * @param locationManager The location manager to get locations from.
     */
    @Override
    protected void onProvidersReady(LocationManager locationManager) {
        // Without the fine location permission, no updates are requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS only, at most every 2 s, with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getLocationInterval(), 0, this);
        }
    }

    /**
     * Init the activity with all objects and layout.
     *
     * @param state The saved instance state.
     */
    @Override
    protected void onCreate(Bundle state) {
        // Created first so that setupViews and SpeedTheme.isNightMode, which both read it, find it
        // set.
        settings = new SpeedSettings(this);
        super.onCreate(state);
        if (SpeedTheme.isNightMode(this)) {
            // The theme is set before setupLayout inflates the views, because the views read their
            // colors from the theme when they are constructed.
            setTheme(R.style.NightTheme);
        }
        setupLayout(state);
        setupViews(state);
        // Every fix in onLocationChanged passes through this panel.
        locationPanel = new LocationPanel(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == null) {
            return;
        }
        // Instead of filling the context menu, a long press on a value view opens the matching
        // dialog.
        if (v.equals(speedView) || v.equals(bearingView)) {
            SpeedSettingsDialog.showSpeedSettings(this);
        } else if (v.equals(vmgView)) {
            WindDialog.show(this);
        } else if (v.equals(heelingView)) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getResourceString(R.string.deviation))
                    .setMessage(getResourceString(R.string.setCorrection))
                    .setPositiveButton(getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Makes the current heeling read zero and stores that correction.
                            heelingView.resetCorrection();
                        }
                    })
                    .setNegativeButton(getResourceString(R.string.cancel), null)
                    .show();
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only speed activities inflate the speed menu
        if (getClass().getName().contains("SpeedActivity")) {
            getMenuInflater().inflate(R.menu.speed_menu, menu);
        }
        super.onCreateOptionsMenu(menu);
        // The lock screen item is hidden for NavigationActivity and its subclasses.
        menu.findItem(R.id.menu_lock_screen).setVisible(!(this instanceof NavigationActivity));

        Intent i = getIntent();
        // When the launching intent carries this extra, the screen is locked after the menu has
        // been built.
        if (i != null && i.hasExtra("EXTRA_START_WITH_LOCKSCREEN")) {
            lockScreen();
        }
        return true;
    }

    /**
     * Updates the displayed values from the new location.
     *
     * @param location The new location.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onLocationChanged(Location location) {
        // lastLocation is inherited; the location returned by the panel feeds all the views below.
        lastLocation = locationPanel.update(location);
        String bearing = DisplayFormat.formatInteger(lastLocation.getBearing()) + "\u00b0";
        if (bearingView != null) {
            bearingView.setValueAndLabel(bearing, getResourceString(R.string.showBearing));
        }
        if (vmgView != null) {
            vmgView.updateFromLocation(lastLocation);
        }
        float speed = lastLocation.getSpeed();
        // A fix without a bearing shows a speed of 0.
        updateSpeed((!lastLocation.hasBearing()) ? 0 : speed);

        // Runs after updateSpeed, so the spoken speed is the value from this fix.
        speak(bearing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.speed_menu) {
            SpeedSettingsDialog.showSpeedSettings(this);
            return true;
        }
        if (item.getItemId() == R.id.wind_menu) {
            WindDialog.show(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a unit that was changed while the screen was paused.
        speedUnit = windSettings.getSpeedUnit();
        updateSpeed(lastSpeed);
        checkLocationProviders();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("SETTING_LAST_SPEED", lastSpeed);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationManager != null) {
            // Stops GPS updates while the screen is not visible.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Returns the location interval in ms.
     */
    private long getLocationInterval() {
        // Minimum time in ms between GPS updates.
        return 2000;
    }
}
