package app.location;

import android.location.Location;

/**
 * LocationSource holds the current location and informs on changes
 */
public interface LocationSource {

    Location getLocation();
    /**
     * Registers a listener that is told of location changes through onLocation.
     */
    boolean addListener(TrackingListener trackingListener);
    void start();
    void destroy();

}
