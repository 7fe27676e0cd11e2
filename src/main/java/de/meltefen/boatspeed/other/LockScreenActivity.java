/*
 * Only sets the lock screen layout as its content, with no logic of its own.
 */
package de.meltefen.boatspeed.other;

import android.os.Bundle;

import common.BaseActivity;

import de.meltefen.boatspeed.R;

public class LockScreenActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_screen);
	}

}
