package de.meltefen.boatspeed;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application but keeps static fields: the app's singletons
 * would still hold the previous test's context and database.
 */
public final class TestState {

    public static void reset() {
        clear("de.meltefen.boatspeed.tracking.TrackingManager", "instance");
        clear("de.meltefen.boatspeed.tracking.TrackDatabase$Holder", "instance");
        clear("de.meltefen.boatspeed.navigation.RouteStore$RouteStoreProvider", "instance");
        clear("app.anchor.AlertSettings", "instance");
        clear("license.LicenseManager", "instance");
    }

    private static void clear(String type, String name) {
        try {
            Field field = Class.forName(type).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
