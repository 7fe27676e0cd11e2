/*
 * Implements MapLayer with methods that each execute throw null, which raises a
 * NullPointerException, so every call on an instance fails.
 */
package app.overlay;

import android.graphics.Canvas;

import app.map.MapLayer;

public class OverlayStub implements MapLayer {
    @Override
    public void clearLayer() {
        throw null;
    }

    @Override
    public void setTimeRange(long from, long to) {
        throw null;
    }

    @Override
    public void refresh() {
        throw null;
    }

    public void draw(Canvas canvas) {
        throw null;
    }

    public void setCoordinates(double[] coordinates) {
        throw null;
    }
}
