/*
 * Runs a regatta start countdown next to a wall clock. The countdown length is an "m:ss" string in
 * the setting_countdown preference, edited in a dialog opened by long press or the menu. The
 * action button starts or stops a CountDownTimer. The fields targetMillis, countDownTimer and
 * adjustmentMillis link the timer, the tap gestures that snap the remaining time to a whole
 * minute, and the state saved across recreation. Each tick updates the display and may speak the
 * time. At the end SpeedActivity opens, with the lock screen flag if it was requested. A daemon
 * thread refreshes the clock every second.
 */
package de.meltefen.boatspeed.other;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.ui.NotificationHelper;
import app.ui.DisplayFormat;
import app.ui.Logger;
import app.ui.BoatSpeedActivity;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.speed.SpeedActivity;
import de.meltefen.boatspeed.speed.SpeedView;

import java.util.Date;

public class RegattaActivity extends BoatSpeedActivity {

	/**
	 * The pickers work on indexes into these arrays, so only these displayed values can be chosen
	 * and saved.
	 */
	private static final String[] minuteValues = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20" };
	private static final String[] secondValues = new String[] {"00", "15", "30", "45" };
	
	private SpeedView countdownView = null;
	private SpeedView clockView = null;

	/**
	 * Time added by the last single-tap snap; a double tap undoes it, and zero means there is
	 * nothing to undo.
	 */
	private long adjustmentMillis = 0;
	private Button actionButton = null;

	/**
	 * Absolute wall-clock time in ms at which the running countdown ends; it is only read while
	 * countDownTimer is non-null.
	 */
	private long targetMillis = 0;
	private boolean lockScreenRequested = false;

	/**
	 * Null whenever no countdown runs; the gestures, the button and state saving all branch on
	 * this.
	 */
	private CountDownTimer countDownTimer = null;
	private final Logger log = new Logger(getClass());

	private void showCountdownDialog() {
		String[] setting = getAppPreferences().getString("setting_countdown", "5:00").split(":");
		// A stored value without exactly one colon falls back to 5:00 for the dialog.
		if (setting.length !=2) {
			log.logInfo("Bad setting for SETTING_COUNTDOWN: " + getAppPreferences().getString("setting_countdown", null));
			setting = new String[] { "5", "00" };
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_countdown));
		final NumberPicker minutePicker = new NumberPicker(this);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(minuteValues.length - 1);
		minutePicker.setDisplayedValues(minuteValues);
		minutePicker.setValue(NotificationHelper.indexOf(minuteValues, setting[0], 5));		
		final NumberPicker secondsPicker = new NumberPicker(this);
		secondsPicker.setMinValue(0);
		secondsPicker.setMaxValue(secondValues.length - 1);
		secondsPicker.setDisplayedValues(secondValues);
		secondsPicker.setValue(NotificationHelper.indexOf(secondValues, setting[1], 0));
		final GridLayout grid = new GridLayout(this);
		grid.setRowCount(2);
		grid.setColumnCount(2);
		final TextView textMinutes = new TextView(this);
		textMinutes.setText(R.string.minutes);
		final TextView textSeconds = new TextView(this);
		textSeconds.setText(R.string.seconds);
		// With two columns the grid fills row by row, so both labels sit in the first row above
		// their pickers.
		grid.addView(textMinutes);
		grid.addView(textSeconds);
		grid.addView(minutePicker);
		grid.addView(secondsPicker);
		grid.setUseDefaultMargins(true);
		final LinearLayout pickerLayout = new LinearLayout(this);
		pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
		pickerLayout.setGravity(Gravity.CENTER);
		pickerLayout.addView(grid);
		final CheckBox checkBox = new CheckBox(this);
		checkBox.setText(R.string.use_speech);
		checkBox.setChecked(getAppPreferences().getBoolean("SETTING_REGATTA_USE_SPEECH", false));
		final LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(pickerLayout);
		dialogLayout.addView(checkBox);
		dialogLayout.setPadding(50, 50, 50, 50);
		builder.setView(dialogLayout);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final int m = minutePicker.getValue();
				final int s = secondsPicker.getValue();
				// Stores the displayed strings, e.g. picker indexes 11 and 2 save "15:30".
				final String newValue = minuteValues[m] + ":" + secondValues[s];
				AppLog.logDebug("New Value = " + newValue);
				saveSetting("setting_countdown", newValue);
				saveSetting("SETTING_REGATTA_USE_SPEECH", checkBox.isChecked());
				countdownView.setValueAndLabel(newValue, "");
				// Saving stops any running countdown, so the new length applies from the next
				// start.
				stopCountdown();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private GestureDetector createGestureDetector() {
		return new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				
			@Override
			public void onLongPress(MotionEvent e) {
				showCountdownDialog();
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Only undoes a snap while a countdown is running.
				if (adjustmentMillis == 0 || countDownTimer == null) {
					return false;
				}
				stopCountdown();
				// targetMillis already includes the snap, so subtracting adjustmentMillis restores
				// the unsnapped end, e.g. a snap of +20 000 ms from 4:40 returns to about 4:40
				// less the time since.
				startCountdown(targetMillis - System.currentTimeMillis() - adjustmentMillis);
				adjustmentMillis = 0;
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (countDownTimer == null) {
					return false;
				}
				// Snap rule: a seconds part above 30 rounds up to the next minute, 30 or below
				// rounds down; e.g. 4:40 gives +20 000 ms (5:00) and 4:20 gives −20 000 ms (4:00).
				// The sub-second remainder is kept.
				long millis = targetMillis - System.currentTimeMillis();
				long seconds = (millis / 1000) % 60;
				if (seconds > 30) {
					adjustmentMillis = (60 - seconds) * 1000;
				} else {
					adjustmentMillis = - seconds * 1000;
				}
				long newMillis = millis + adjustmentMillis;
				stopCountdown();
				startCountdown(newMillis);
				return true;
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutStub.setLayoutResource(R.layout.activity_regatta);
		layoutStub.inflate();

		actionButton = findViewById(R.id.button2);
		countdownView = findViewById(R.id.timeView);
		final String setting = getAppPreferences().getString("setting_countdown", "5:00");
		countdownView.setValueAndLabel(setting, getResourceString(R.string.countdown));
		countdownView.setOnTouchListener(new View.OnTouchListener() {
			private final GestureDetector gestureDetector = createGestureDetector();
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		    	// Every touch is passed to the detector and consumed, so it sees whole tap and
		    	// long-press sequences; performClick keeps click handling on the layout.
		    	layoutStub.performClick();
		        gestureDetector.onTouchEvent(motionEvent);
		        return true;
		    }
		});
		// Resumes from the saved absolute end time; if that time has already passed, nothing
		// starts and SpeedActivity is not opened.
		if (savedInstanceState != null && savedInstanceState.containsKey("setting_target_millies")) {
			long target = savedInstanceState.getLong("setting_target_millies");
			long countdown = target - System.currentTimeMillis();
			if (countdown > 0) {
				startCountdown(countdown);
			}
		}

		clockView = findViewById(R.id.clockView);
		clockView.setValueAndLabel("0:00:00", "");
		startClock();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.countdown_menu, menu);
		super.onCreateOptionsMenu(menu);
		MenuItem lockScreen = menu.findItem(R.id.menu_lock_screen);
		lockScreen.setVisible(true);
		return true;
	}
	
	@Override
	public void onDestroy() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.countdown_menu) {
			showCountdownDialog();
			return true;
		}
		if (item.getItemId() == R.id.menu_lock_screen) {
			// Not consumed here, so the base class also handles the lock screen item.
			lockScreenRequested = true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is removed when idle so that no old end time is restored.
		if (countDownTimer != null) { 
			outState.putLong("setting_target_millies", targetMillis);
		} else {
			outState.remove("setting_target_millies");
		}
	}

	/**
	 * Speaks the time 
	 * @param m - minutes before start
	 * @param s - seconds before start
	 */
	private void speakTime(long m, long s) {
		// Under one minute it says "go" at 0, each second from 1 to 15 and every multiple of 10
		// above that; otherwise every 15 seconds, e.g. m=2, s=30 gives "2 minutes 30 seconds" and
		// m=1, s=0 the one-minute text.
		if (! getAppPreferences().getBoolean("SETTING_REGATTA_USE_SPEECH", false)) return;
		final String seconds = " " +  getText(R.string.seconds);
		final String minutes = " " +  getText(R.string.minutes);
		String minute = " " +  getText(R.string.one_minute);
		if (m == 0) {
			if (s == 0) {
				speechAnnouncer.speak(getText(R.string.go).toString());
			} else if (s <= 15) {
				speechAnnouncer.speak(String.valueOf(s));
			} else if (s % 10 == 0) {
				speechAnnouncer.speak(s + seconds);
			}
		} else if (s % 15 == 0) {
			if (m != 1) {
				minute = m + minutes;
			}
			if (s != 0) {
				minute += " " + s;
				minute += seconds;
			}
			speechAnnouncer.speak(minute);
		}
	}
	
	private void startClock() {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The clock loop updates the view every second until the activity is destroyed.
				// Exceptions are logged and the loop carries on. As a daemon thread it does not keep
				// the process alive.
				while (!isDestroyed()) {
					try {
						runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
								// View updates must run on the UI thread, so the clock thread
								// posts each update.
								clockView.setValueAndLabel(DisplayFormat.formatTime(new Date()), getResourceString(R.string.time));
						    }
						});
						Thread.sleep(1000);
					} catch (Exception e) {
						AppLog.logException("Clock interrupted", e);
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void startCountdown(long millis) {
		// Recording the absolute end lets the gestures and state saving work out the remaining
		// time later.
		targetMillis = System.currentTimeMillis() + millis;
		countdownView.setBackgroundColor(Color.RED);
		actionButton.setText(getResourceString(R.string.stop));
		countDownTimer = new CountDownTimer(millis, 1000) {

			@Override
			public void onFinish() {
				// The last tick can come before zero, so 0:00 is set here explicitly;
				// stopCountdown resets the button and background before SpeedActivity opens.
				countdownView.setValueAndLabel("0:00", "");
				stopCountdown();
				final Intent intent = new Intent(RegattaActivity.this, SpeedActivity.class);
				if (lockScreenRequested) {
					intent.putExtra("EXTRA_START_WITH_LOCKSCREEN", lockScreenRequested);
				}
				startActivity(intent);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// E.g. 125 400 ms gives 125 s and "2:05"; seconds are padded to two digits,
				// minutes are not.
				final long totalSeconds = millisUntilFinished / 1000;
				final long seconds =  totalSeconds % 60;
				final long minutes = totalSeconds / 60;
				String text = minutes + ":";
				if (seconds < 10) {
					text += "0" + seconds;
				} else {
					text += seconds;
				}
				countdownView.setValueAndLabel(text, getResourceString(R.string.countdown));
				speakTime(minutes, seconds);
			}
		}.start();
	}
	
	private void stopCountdown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		// The countdown background is reset by copying the action button's background.
		countdownView.setBackground(actionButton.getBackground());
		actionButton.setText(R.string.start);
	}

	public void onButtonClick(View view) {
		// Any manual start or stop drops a pending snap, so a double tap cannot undo it
		// afterwards.
		adjustmentMillis = 0;
		if (countDownTimer == null) {
			startCountdown(getCountdownMillis());
		} else {
			stopCountdown();
		}
	}

	private long getCountdownMillis() {
		final String[] setting = getAppPreferences().getString("setting_countdown", "5:00").split(":");
		long minutes = Long.parseLong(setting[0]);
		long seconds = Long.parseLong(setting[1]);
		// With the extra 500 ms, 5:00 becomes 300 500 ms, so the first tick still truncates to 300
		// s and shows 5:00 rather than 4:59.
		long millis = minutes * 60 * 1000 + seconds * 1000 + 500;
		return millis;
	}

	@Override
	protected int[] getDisabledMenuIds() {
		return new int[] {R.id.menu_regatta};
	}
}
