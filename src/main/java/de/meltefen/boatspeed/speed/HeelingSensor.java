/*
 * Turns accelerometer and magnetometer readings into a heeling angle in degrees and passes it to
 * the registered listeners. start registers this object for both sensors and loads a stored
 * correction. onSensorChanged buffers each reading and, at most once per 200 ms of sensor time,
 * recomputes the angle and calls every listener with the corrected value. stop unregisters the
 * sensors and also drops all listeners, and start calls stop first, so listeners must be added
 * after start. saveCorrection stores the negated raw angle so that the current heel reads zero.
 */
package de.meltefen.boatspeed.speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.ui.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Uses the sensors to get orientation information.
 */
public class HeelingSensor implements SensorEventListener {

    private final List<HeelingListener> listeners = new LinkedList<>();
    private SensorManager sensorManager;
    /**
     * Timestamp of the last recompute, in the nanoseconds of the sensor events it is compared
     * against in onSensorChanged.
     */
    private long lastUpdate = 0;
    /**
     * Offset that getHeeling adds to the raw angle; start loads it from preferences and
     * saveCorrection sets it.
     */
    private float correction = 0;
    private float heeling = 0;
    private Context context = null;
    private final Logger log = new Logger(HeelingSensor.class);
    /**
     * Latest accelerometer and magnetometer values; each event overwrites only its own array, so a
     * recompute pairs the newest reading of both.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];

    /**
     * Computes the heeling angle from the latest sensor values.
     */
    private void updateOrientation() {
        // Fills the 3x3 rotation matrix row by row, so indexes 6 and 7 are the first two entries
        // of its bottom row.
        SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
        if (context != null) {
            // The formula depends on the screen orientation; without a context from start, the
            // angle keeps its previous value.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heeling = (float) (Math.asin(rotation[7]) * Math.signum(rotation[6]) * 180 / Math.PI);
            } else {
                // Portrait case: for example, rotation[6] = 0.5 gives asin of 30° and a heeling of
                // -30.
                heeling = (float) (Math.asin(rotation[6]) * -180 / Math.PI);
            }
        }
    }


    public void addHeelingToLocation(Location location) {
        // Works only while started, because stop clears sensorManager; the corrected angle goes
        // into the extras under "heeling", and a bundle is created when the location has none.
        if (sensorManager != null) {
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putFloat("heeling", getHeeling());
            location.setExtras(extras);
        }
    }

    public void addListener(HeelingListener listener) {
        listeners.add(listener);
    }

    public float getHeeling() {
        // Raw angle plus correction, so a raw 12 with a correction of -10 reads 2.
        return heeling + correction;
    }

    @SuppressLint("ApplySharedPref")
    public void saveCorrection() {
        // After this, getHeeling returns 0 until the raw angle changes; the value is written
        // synchronously under the same key start reads. It relies on the context stored by start.
        correction = -heeling;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("setting_corrective", correction);
        editor.commit();
    }

    /**
     * Initializes the sensor.
     *
     * @return If accelerometer and magnetic field sensor could be registered.
     */
    public boolean start(Context context) {
        if (context != null) {
            this.context = context;
            // Undoes any earlier registration, and it also empties the listener list.
            stop();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key gives a correction of 0.
            correction = sharedPreferences.getFloat("setting_corrective", 0);
            // Obtain a reference to the system's Sensor Manager
            sensorManager = (SensorManager) context.getSystemService(
                    Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
                    Sensor sensor = sensorManager.getDefaultSensor(type);
                    log.logDebug("Sensor=" + sensor);
                    if (sensor == null) {
                        // Returns false as soon as either sensor is missing, with no listener left.
                        stop();
                        return false;
                    }
                    // If the magnetic sensor is missing, the accelerometer is already registered
                    // by this point, which is why the failure path calls stop.
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unregister sensor listener if available.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // A null manager is what makes addHeelingToLocation do nothing after stopping.
            sensorManager = null;
        }
        listeners.clear();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
           System.arraycopy(sensorEvent.values, 0, gravity, 0, gravity.length);
        } else if (sensorEvent.sensor.getType()== Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(sensorEvent.values, 0, geomagnetic, 0, geomagnetic.length);
        }
        long now = sensorEvent.timestamp;
        // 2 * 100000000 ns is 200 ms: with lastUpdate at 1000000000, an event at 1150000000 only
        // fills the buffers, while one at 1250000000 recomputes and notifies.
        if (now - 2 * 100000000L > lastUpdate) {
            lastUpdate = now;
            updateOrientation();
            // Notify the listeners.
            for (HeelingListener listener : listeners) {
                // Listeners get the corrected value, not the raw angle.
                listener.onHeelingChanged(getHeeling());
            }
        }
    }

    public interface HeelingListener {

        /**
         * Callback for new heeling angle.
         *
         * @param newDegree The new heeling angle in degrees.
         */
        void onHeelingChanged(float newDegree);
    }
}
