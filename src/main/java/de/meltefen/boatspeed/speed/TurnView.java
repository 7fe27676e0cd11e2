/*
 * Shows the signed angle between the wind direction from windSource and the current heading,
 * normalised to the range -180 to 180 degrees. On each location update the label switches between
 * the default text and the raw wind direction.
 */
package de.meltefen.boatspeed.speed;

import common.Formats;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import de.meltefen.boatspeed.R;

/** Shows the angle between wind direction and heading. */
public class TurnView extends VmgView {

    public TurnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetLabels();
    }

    @Override
    public final void resetLabels() {
        super.resetLabels();
        defaultLabel = getContext().getString(R.string.f_tacks_tacks);
        labelText = defaultLabel;
    }

    @Override
    public final void onLocationChanged(Location location) {
        float wind = windSource.getDirection();
        float heading = location.getBearing();
        // For example, wind 10 and heading 350 give -340, and adding 360 gives 20; wind 350 and
        // heading 10 give 340, which becomes -20.
        float relative = wind - heading;
        if (relative > 180.0f) {
            relative = relative - 360.0f;
        } else if (relative < -180.0f) {
            relative = relative + 360.0f;
        }
        valueText = Formats.NUMBER.format(relative) + "°";
        // The label alternates on every update, so each second update shows the wind direction
        // instead of the default label.
        labelText = defaultLabel.equals(labelText) ? "Wind: " + wind + "°" : defaultLabel;
        invalidate();
    }
}
