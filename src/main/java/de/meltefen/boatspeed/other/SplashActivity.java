/*
 * Splash screen that, each time it starts, opens the activity whose class name is saved in
 * SETTING_LAST_ACTIVITY, or SpeedActivity if none is saved.
 */
package de.meltefen.boatspeed.other;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import common.BaseActivity;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.speed.SpeedActivity;

public class SplashActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void onStart() {
		// Running in onStart means the forwarding happens again each time this screen becomes
		// visible, not only on creation.
		super.onStart();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String className = settings.getString("SETTING_LAST_ACTIVITY", SpeedActivity.class.getName());
		Class<?> clazz = SpeedActivity.class;
		try {
			// If the saved name cannot be resolved, the error is logged and clazz stays
			// SpeedActivity.
			clazz = Class.forName(className);
		} catch (Exception e) {
			Log.e("SplashActivity", "Error starting activity: " + className, e);
		}
		final Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

}
