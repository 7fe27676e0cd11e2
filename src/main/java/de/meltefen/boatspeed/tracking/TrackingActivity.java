/*
 * Base activity for screens that control GPS tracking. It makes sure both location permissions are
 * granted and the GPS provider is on before passing the LocationManager to subclasses through
 * onProvidersReady. It starts and stops TrackingService with the chosen TrackingMode as the intent
 * extra "trackingMode", and it keeps the tracking entries of the options and navigation menus
 * checked to match TrackingManager's mode. Between onStart and onStop a receiver listens for local
 * "TrackingService.Broadcast" intents: mode changes refresh both menus and show a toast, and
 * permission or provider failures start the permission and provider check again. Request code 44
 * is used for location permissions and 45 for the storage permission that findMap asks for.
 */
package de.meltefen.boatspeed.tracking;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.navigation.CustomMap;
import de.meltefen.boatspeed.tracking.TrackingManager.TrackingMode;

import java.util.LinkedList;
import java.util.List;

import app.AppContext;

public abstract class TrackingActivity extends AppContext {

    /**
     * The same receiver object is registered in onStart and unregistered in onStop, so the
     * unregister call matches the registration.
     */
    private final TrackingReceiver receiver = new TrackingReceiver();
    /**
     * Last location-settings dialog shown; it is kept so a new one replaces it instead of
     * stacking, and so onPause can dismiss it.
     */
    private AlertDialog alertDialog = null;

    private final Class<TrackingService> serviceClass = TrackingService.class;
    protected Menu navigationMenu;

    public Bundle savedState=null;
    protected Menu optionsMenu = null;
    protected LocationManager locationManager = null;
    /**
     * Both permissions must be granted; getMissingPermissions checks this list, and
     * checkLocationProviders requests whatever is missing.
     */
    protected final String[] requiredPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Collects the entries of requiredPermissions that are not yet granted; an empty array means
     * location can be used.
     */
    private String[] getMissingPermissions() {
        List<String> listPermissionsNeeded = new LinkedList<>();
        for (String p : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        return listPermissionsNeeded.toArray(new String[0]);
    }

    /**
     * Reads the mode from the TrackingManager singleton, which caches it after the first read from
     * preferences.
     */
    private TrackingMode getTrackingMode() {
        return TrackingManager.getInstance(this).getTrackingMode();
    }



    /**
     * Asks for storage permission with code 45 when it is missing, but returns the view at once
     * without waiting. If the user grants it, onRequestPermissionsResult restarts this activity so
     * the map is built again.
     */
    protected CustomMap findMap(int id) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 45);
        }
        return findViewById(id);
    }
    /**
     * Creates an empty Bundle on first use, so callers can store state even when onCreate got
     * null.
     */
    protected Bundle getSavedState() {
        if (savedState==null) {
            savedState=new Bundle();
        }
        return savedState;
    }

    /**
     * The prompt appears only on API 23 and later, and only while the app is not exempt from
     * battery optimisation. It stops once the user has chosen "not now" three times: each choice
     * raises the counter 0, 1, 2, 3, and counter<3 then fails. "No" sets the counter to 99, which
     * ends the prompts for good. Opening the settings resets it to 0.
     */
    protected void showBatteryOptimizationDialog() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int counter = getAppPreferences().getInt("SETTING_BATTERY_MANAGER_COUNTER", 0);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (counter<3 && pm!=null && !pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
                new AlertDialog.Builder(this).setIcon(R.drawable.outline_info_white_24).setTitle(R.string.battery_manager).setMessage(R.string.battery_manager_explain)
                        .setPositiveButton(R.string.battery_manager_goto, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivity(i);
                                saveSetting("SETTING_BATTERY_MANAGER_COUNTER", 0);
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveSetting("SETTING_BATTERY_MANAGER_COUNTER", counter+1);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveSetting("SETTING_BATTERY_MANAGER_COUNTER", 99);
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * Runs in two stages. If permissions are missing, it only requests them under code 44, and
     * onRequestPermissionsResult calls back here once all are granted. Otherwise it checks the GPS
     * provider and either calls onProvidersReady or shows the settings dialog. A null
     * LocationManager, a disabled GPS provider or an exception all lead to the dialog.
     */
    protected void checkLocationProviders() {
        String[] missingPermissions = getMissingPermissions();
        if (missingPermissions.length > 0) {
            // Permissions missing -> request, handle result in separate handler
            ActivityCompat.requestPermissions(this, missingPermissions, 44);
        } else {
            // Permissions are granted, check providers
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                    showLocationSettingsDialog();
                } else {
                    AppLog.logDebug("Providers: " + locationManager.getAllProviders());
                    onProvidersReady(locationManager);
                }
            } catch (Exception e) {
                AppLog.logException(e.getMessage(), e);
                showLocationSettingsDialog();
            }
        }
    }

    /**
     * Offers to open the system location settings; cancel only closes the dialog. Any earlier
     * dialog is dismissed first so only one is visible, and nothing is shown while the activity is
     * finishing.
     */
    private void showLocationSettingsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.service_unavailable);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.switch_on, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        if (alertDialog!=null) {
            alertDialog.dismiss();
        }
        if (!isFinishing()) {
            alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    /**
     * Hook for subclasses, called only after permissions are granted and the GPS provider is
     * enabled; it does nothing by default.
     */
    protected void onProvidersReady(LocationManager locationManager) {

    }

    /**
     * The battery prompt is offered for CRUISING and DAYSAIL but not for REGATTA. The call goes
     * through the startService override below, which becomes a foreground-service start on Android
     * 8 and later.
     */
    public void startTracking(TrackingMode tracking) {
        if (TrackingMode.CRUISING==tracking || TrackingMode.DAYSAIL==tracking) {
            this.showBatteryOptimizationDialog();
        }
        Intent serviceIntent = new Intent(this, serviceClass);
        serviceIntent.putExtra("trackingMode", tracking);
        this.startService(serviceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        super.onCreate(this.savedState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so refreshMenus can update the options menu later, when the service reports a mode
        // change.
        optionsMenu = menu;
        updateMenu(optionsMenu);
        return true;
    }

    /**
     * Menus without the tracking entries are skipped; they are recognised because the regatta item
     * is absent. All four entries are unchecked first and then only the current mode's entry is
     * checked, so an old checkmark never remains after a mode change.
     */
    private void updateMenu(Menu menu) {
        if (menu != null && menu.findItem(R.id.menu_tracking_regatta) != null) {
            menu.findItem(R.id.menu_tracking_regatta).setChecked(false);
            menu.findItem(R.id.menu_tracking_daysail).setChecked(false);
            menu.findItem(R.id.menu_tracking_off).setChecked(false);
            menu.findItem(R.id.menu_tracking_cruising).setChecked(false);
            switch (getTrackingMode()) {
                case OFF:
                    menu.findItem(R.id.menu_tracking_off).setChecked(true);
                    break;
                case CRUISING:
                    menu.findItem(R.id.menu_tracking_cruising).setChecked(true);
                    break;
                case REGATTA:
                    menu.findItem(R.id.menu_tracking_regatta).setChecked(true);
                    break;
                case DAYSAIL:
                    menu.findItem(R.id.menu_tracking_daysail).setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checkmarks are not changed here. They change only when the service's broadcast reaches
        // TrackingReceiver, or when a menu is rebuilt.
        switch (item.getItemId()) {
            case R.id.menu_tracking_regatta:
                startTracking(TrackingManager.TrackingMode.REGATTA);
                return true;
            case R.id.menu_tracking_daysail:
                startTracking(TrackingManager.TrackingMode.DAYSAIL);
                return true;
            case R.id.menu_tracking_cruising:
                startTracking(TrackingManager.TrackingMode.CRUISING);
                return true;
            case R.id.menu_tracking_off:
                stopTracking();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Uses the same receiver as onStart, which registers it again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The dialog is dropped here so it does not outlive the visible activity.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 44 is judged by the current permission state rather than by grantResults, so the
        // provider check runs again only once every required permission is granted. Code 45
        // restarts this activity in a cleared task so the map is recreated. Everything else,
        // including denials, goes to the superclass.
        if (requestCode == 44 && getMissingPermissions().length == 0) {
            // Permission requested by checkLocationProviders and is granted => check locationprovider
            checkLocationProviders();
        } else if (requestCode == 45 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission requested by findMap and is granted => rebuild
            startActivity(new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered on every start and removed in onStop, so broadcasts are
        // received only while the activity is visible.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("TrackingService.Broadcast");
        broadcastManager.registerReceiver(receiver, intentFilter);

        // Layouts without a navigation drawer leave navigationMenu null, which updateMenu ignores.
        NavigationView navigationView = findViewById(R.id.nav_view);
        if(navigationView != null){
            navigationMenu = navigationView.getMenu();
            updateMenu(navigationMenu);
        }

    }

    public void stopTracking() {
        Intent serviceIntent = new Intent(this, serviceClass);
        serviceIntent.putExtra("trackingMode", TrackingMode.OFF);
        stopService(serviceIntent);
    }

    @Override
    public ComponentName startService(Intent service) {
        // From Android 8 the service is started as a foreground service, which obliges it to call
        // startForeground shortly after starting; older versions use the plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppLog.logDebug("Calling startForeground");
            return startForegroundService(service);
        }
        return super.startService(service);
    }

    /**
     * Called when the tracking mode changed, with the new mode's ordinal.
     */
    protected void onSelectionRefresh(int item) {
        refreshMenus();
    }

    private void refreshMenus() {
        updateMenu(navigationMenu);
        updateMenu(optionsMenu);
    }

    /**
     * Every message except LocationUpdate is treated as a possible mode change: the menus are
     * refreshed and a toast names the mode, shown short for OFF and long for a running mode.
     * PermissionDenied and ProviderUnavailable rerun checkLocationProviders, which requests
     * permissions again or shows the location settings dialog.
     */
    class TrackingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents that arrive as TrackingBroadcast objects are handled; any other intent
            // is ignored.
            if (intent instanceof TrackingBroadcast) {
                TrackingBroadcast trackingBroadcast = (TrackingBroadcast) intent;
                boolean changeMenu = !(trackingBroadcast.getServiceMessage() == TrackingBroadcast.ServiceMessage.LocationUpdate);
                AppLog.logDebug("TrackingBroadcast=" + trackingBroadcast.getServiceMessage());
                if (changeMenu) {
                    onSelectionRefresh(trackingBroadcast.getTrackingMode().ordinal());
                    switch (trackingBroadcast.getTrackingMode()) {
                        case OFF:
                            Toast.makeText(getApplicationContext(), getResourceString(R.string.tracking_stopped), Toast.LENGTH_SHORT).show();
                            break;
                        case CRUISING:
                        case REGATTA:
                        case DAYSAIL:
                            Toast.makeText(getApplicationContext(), getResourceString(R.string.tracking_mode) + trackingBroadcast.getTrackingMode(), Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                if (trackingBroadcast.getServiceMessage() == TrackingBroadcast.ServiceMessage.PermissionDenied) {
                    checkLocationProviders();
                } else if (trackingBroadcast.getServiceMessage() == TrackingBroadcast.ServiceMessage.ProviderUnavailable) {
                    // Es gab ein Problem mit dem LocationProvider. Neu starten und ggf. Dialog zur Reaktivierung zeigen
                    checkLocationProviders();
                }
                return;
            }
        }
    }
}
