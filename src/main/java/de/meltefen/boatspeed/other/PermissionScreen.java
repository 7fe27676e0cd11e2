/*
 * Shows switches for location, background location, notification and battery-optimization status,
 * and adds no ads. onResume re-reads every status, so the switches are current again when the user
 * comes back from a system settings page or permission dialog. Options the running Android version
 * does not offer are disabled, and the notification row is made visible only where that permission
 * exists. The button handlers open system settings pages or start permission requests.
 */
package de.meltefen.boatspeed.other;

import androidx.core.app.ActivityCompat;

import common.BaseActivity;

import util.PermissionHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import de.meltefen.boatspeed.R;

@SuppressLint("BatteryLife")
public class PermissionScreen extends BaseActivity {

    @Override
    public final boolean isAdSupported() {
        return false;
    }

    @Override
    public final int[] getLayoutIds() {
        return new int[] { R.id.layout_permissions };
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The location switch is on only when the base class reports no missing permissions; allOk
        // is then reused for each later check.
        boolean allOk = getMissingPermissions().length == 0;
        SwitchCompat base =
            findViewById(R.id.check_location);
        if (base != null) {
            base.setChecked(allOk);
        }
        // Background location is a separate permission only from Android 10; on older versions its
        // row is disabled rather than checked.
        boolean isOs10OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (isOs10OrHigher) {
            allOk = PermissionHelper.checkBackgroundLocation(this) == PackageManager.PERMISSION_GRANTED;
            base = findViewById(R.id.check_location_always);
            if (base != null) {
                base.setChecked(allOk);
            }
        } else {
            findViewById(R.id.text_location_always).setEnabled(false);
            findViewById(R.id.check_location_always).setEnabled(false);
        }
        // The notification permission exists only from Android 13, so the row is made visible only
        // there and otherwise keeps the visibility the layout gives it.
        boolean isOs13OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        if (isOs13OrHigher) {
            findViewById(R.id.text_notifications).setVisibility(View.VISIBLE);
            findViewById(R.id.check_notifications).setVisibility(
                View.VISIBLE
            );
            allOk = PermissionHelper.checkNotifications(this) == PackageManager.PERMISSION_GRANTED;
            base = findViewById(R.id.check_notifications);
            if (base != null) {
                base.setChecked(allOk);
            }
        }
        PowerManager powerManager =
            (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Battery-optimization status can only be queried from Android 6, and it also needs a
        // PowerManager; otherwise the row is disabled.
        boolean isOs6OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (isOs6OrHigher && powerManager != null) {
            allOk =
                powerManager.isIgnoringBatteryOptimizations(
                    getApplicationContext().getPackageName()
                );
            base = findViewById(R.id.check_battery);
            if (base != null) {
                base.setChecked(allOk);
            }
        } else {
            findViewById(R.id.text_battery).setEnabled(false);
            findViewById(R.id.check_battery).setEnabled(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_permissions);
        // The layout is set before inflating; onResume runs after onCreate, so the switches
        // already exist when they are read.
        contentStub.setLayoutResource(R.layout.activity_permission_screen);
        contentStub.inflate();
    }

    /** Opens SDK settings page where this app is listed (Called by button). */
    public void showAppPermissions(View view) {
        Intent i = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        );
        // Builds a URI such as "package:" followed by this app's package name, so the settings
        // page opens on this app's details.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);
        startActivity(i);
    }

    /** Opens SDK settings page where all apps are listed (Called by button). */
    public void showBatteryDialog(View view) {
        // Without this check the settings action would not exist before Android 6, and the button
        // would do nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            );
            startActivity(i);
        }
    }

    /** Opens SDK dialog where to enable location permissions. */
    public void showLocationPermissions(View view) {
        // Request code 12 tells this background-location request apart from the notification
        // request when results come back.
        ActivityCompat.requestPermissions(
            this,
            new String[] {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            },
            12
        );
    }

    /** Opens SDK dialog where to enable notification permissions. */
    public void showNotificationPermissions(View view) {
        // Request code 13 marks the notification permission request.
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.POST_NOTIFICATIONS },
            13
        );
    }
}
