/*
 * Draws the stored location points as translucent yellow circles on an osmdroid map. Each draw
 * call reloads up to 1080 points from HeatmapDatabase and paints them oldest first, so newer
 * circles lie on top.
 */
package app.anchor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import de.meltefen.boatspeed.anchor.AnchorAlertActivity;

import java.util.List;

import org.osmdroid.views.Projection;

import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.api.IGeoPoint;

public class HeatmapOverlay extends Overlay {

    private HeatmapDatabase database = null;
    private Paint paint = new Paint();

    public HeatmapOverlay(AnchorAlertActivity context) {
        super();
        database = new HeatmapDatabase(context);
        paint.setColor(Color.YELLOW);
        paint.setAlpha(120);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        List<IGeoPoint> points = database.getPoints();
        float idx = 0;
        for (IGeoPoint locationPoint : points) {
            Point p = projection.toPixels(locationPoint, null);
            // older points are drawn more transparent
            int alpha = (int) ((idx / points.size()) * 160);
            // Radius is the map height / 30, but never below 20.
            float size = Math.max(20, (projection.getHeight()/30));
            paint.setAlpha(alpha);
            canvas.drawCircle(p.x, p.y, size, paint);
            idx++;
        }

    }
}
