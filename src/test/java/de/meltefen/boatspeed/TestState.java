/*
 * Shared setup for tests. reset() nulls the static instance fields of the app's singletons through
 * clear(), and gpsOn() combines that with granted location and an enabled GPS provider. fix() and
 * feed() build GPS fixes and deliver them on the main looper's clock.
 */
package de.meltefen.boatspeed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The phone's state for a test. Robolectric gives each test a new application but keeps static
 * fields: the app's singletons would still hold the previous test's context and database.
 */
public final class TestState {

    /**
     * Must run before a test first touches these singletons, so that none of them keeps state from
     * an earlier test's application.
     */
    public static void reset() {
        clear("de.meltefen.boatspeed.tracking.TrackingManager", "instance");
        clear("de.meltefen.boatspeed.tracking.TrackDatabase$Holder", "instance");
        clear("de.meltefen.boatspeed.navigation.RouteStore$RouteStoreProvider", "instance");
        clear("app.anchor.AlertSettings", "instance");
        clear("license.LicenseManager", "instance");
    }

    /**
     * Passing null as the target only works for a static field. A missing class or field fails the
     * test with AssertionError.
     */
    public static void clear(String type, String name) {
        try {
            Field field = Class.forName(type).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh phone with location granted and GPS on. */
    public static LocationManager gpsOn() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The time is the current wall clock; feed() stamps the elapsed realtime just before
        // delivery.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The GPS delivers the fix after the given time, once the app's update interval has passed. */
    public static void feed(LocationManager locationManager, Location fix, Duration after) {
        // Advancing the clock first runs any delayed tasks due in that span; with 11 s, for
        // example, the fix is stamped 11 s after the previous one. The final idle then runs the
        // listeners and whatever they post.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        idle();
    }
}
