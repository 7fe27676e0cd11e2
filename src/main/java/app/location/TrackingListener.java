/*
 * Callback that receives a location together with the LocationSource that reported it.
 */
package app.location;

import android.location.Location;

public interface TrackingListener {
    void onLocation(Location location, LocationSource locationSource);
}
