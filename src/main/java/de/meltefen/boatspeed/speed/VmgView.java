/*
 * Speed view that shows the velocity made good towards the wind, computed from each location fix
 * and the wind settings. Its label alternates between the view's title and the wind direction.
 */
package de.meltefen.boatspeed.speed;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import app.ui.DisplayFormat;
import app.ui.WindSettings;

import de.meltefen.boatspeed.R;

/**
 * Shows the boat speed in direction of the wind.
 */
public class VmgView extends SpeedView {

    /**
     * Set by initPaints while the SpeedView constructor runs; a field initializer here would
     * overwrite that value afterwards.
     */
    private String defaultLabel;
    private WindSettings config;

    public VmgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static float computeVmg(float bearing, float speed, int windDegree) {
        // For angles in 0..360, the difference folds into 0..180: bearing 350 and wind 10 give
        // 340, then 20, and a VMG of cos 20°, about 0.94 times the speed. Beyond 90° the result is
        // negative.
        float delta = Math.abs(bearing - windDegree);
        delta = Math.min(delta, Math.abs(delta - 360));
        return (float) Math.cos(Math.toRadians(delta)) * speed;
    }

    @Override
    protected void initPaints() {
        super.initPaints();
        defaultLabel = getContext().getString(R.string.title_viewVmg);
        label = defaultLabel;
    }

    public void updateFromLocation(Location l) {
        // Requires setConfig to have been called first, because config is read here.
        value = DisplayFormat.formatSpeed(computeVmg(l.getBearing(), l.getSpeed(), config.getWindDirection()), config.getSpeedUnit());
        // Alternates between the default label and the wind direction
        label = defaultLabel.equals(label) ? "Wind: " + config.getWindDirection() + "\u00b0" : defaultLabel;
        invalidate();
    }

    public void setConfig(WindSettings config) {
        this.config = config;
    }
}
