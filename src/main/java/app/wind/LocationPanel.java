/*
 * Finds the two coordinate views once, at construction. update then writes each location's
 * formatted latitude and longitude into them.
 */
package app.wind;

import android.location.Location;
import android.widget.TextView;

import app.ui.DisplayFormat;
import app.ui.BoatSpeedActivity;
import de.meltefen.boatspeed.R;

/**
 * Shows the coordinates of each fix in the screen's position views (R.id.viewLat and
 * R.id.viewLong), which a long press shares.
 */
public class LocationPanel {

    private final TextView latView;
    private final TextView longView;

    public LocationPanel(BoatSpeedActivity activity) {
        latView = activity.findViewById(R.id.viewLat);
        longView = activity.findViewById(R.id.viewLong);
        // If either view is missing from the layout, nothing is registered and update only returns
        // its argument.
        if (latView != null && longView != null) {
            activity.registerPositionViews(latView, longView);
        }
    }

    /**
     * @return the given fix.
     */
    public Location update(Location location) {
        // location must be non-null whenever both views exist; it is returned unchanged.
        if (latView != null && longView != null) {
            latView.setText(DisplayFormat.formatCoordinate(location.getLatitude(), DisplayFormat.CoordinateAxis.LAT));
            longView.setText(DisplayFormat.formatCoordinate(location.getLongitude(), DisplayFormat.CoordinateAxis.LNG));
        }
        return location;
    }
}
