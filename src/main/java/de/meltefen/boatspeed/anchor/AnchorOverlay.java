/*
 * Draws a translucent green ring whose radius is the anchor distance in metres, converted to
 * pixels at the current zoom. The centre is the activity's anchor, else its last fix, else the
 * map's own position; if none is known, the last centre drawn is used again. Nothing is drawn
 * before any centre exists or when the radius is 0. The paint is built once on the first draw, and
 * the screen point object is filled again on each draw.
 */
package de.meltefen.boatspeed.anchor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.views.Projection;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.Overlay;

public class AnchorOverlay extends Overlay  {

    private AnchorAlertActivity activity = null;
    private Paint circlePaint;
    private GeoPoint anchorPoint = null;
    private Point screenPoint = null;

    public AnchorOverlay(AnchorAlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (activity.anchorLocation != null) {
            anchorPoint = new GeoPoint(activity.anchorLocation);
        } else if (activity.getLastLocation() != null) {
            anchorPoint = new GeoPoint(activity.getLastLocation());
        } else if (activity.map.getMyLocation() != null) {
            anchorPoint = activity.map.getMyLocation();
        }
        int radiusMeter = activity.getAnchorDistance();
        if (anchorPoint != null && radiusMeter != 0) {
            if (circlePaint == null) {
                circlePaint = new Paint();
                circlePaint.setColor(Color.GREEN);
                circlePaint.setAlpha(80);
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(20);
            }
            screenPoint = projection.toPixels(anchorPoint, screenPoint);
            float radius = projection.metersToPixels(radiusMeter);
            canvas.drawCircle(screenPoint.x, screenPoint.y, radius, circlePaint);
        }
    }
}
