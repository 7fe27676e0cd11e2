/*
 * Draws a text-label map marker whose font size follows the map zoom. Below a threshold it
 * collapses to a filled dot. The constructor clears the icon and sets the label colours and base
 * size. Each draw call reads the current zoom and picks a width. It re-renders the text icon only
 * when that width changes, then draws either a circle or the normal marker. The marker also holds
 * a route distance that callers can set and read.
 */
package app.route;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.Marker;

public class MarkerOverlay extends Marker {

	public static final int DEFAULT_COLOR = Color.parseColor("#0000AA");

	private double routeDistance = 0;
	private MapView mapView;
	/**
	 * Kept so the icon can be rebuilt after a size change, and returned by toString.
	 */
	private String label = "0";
	private int baseWidth = 1;
	private int currentWidth = 1;
	/**
	 * Radius in pixels of the dot drawn at low zoom.
	 */
	private int radius = 1;
	private double zoomThreshold = 8;
	private boolean zoomInverted = false;

	public MarkerOverlay(MapView mapView, GeoPoint geoPoint, int weight, int size) {
		super(mapView);
		this.mapView = mapView;
		
		setPosition(geoPoint);
		setIcon(null);
		setTextLabelBackgroundColor(-1);

		setTextLabelForegroundColor(DEFAULT_COLOR);
		// A weight of 0 or less is clamped, so the base font size is always at least 1.
		setTextLabelFontSize(baseWidth = Math.max(weight, 1));
		setDraggable(false);
		currentWidth = baseWidth;
		// For example size 9 gives radius 4, and size 1 gives 0, which is raised to 1.
		radius = Math.max(1, size / 2);
	}

	@Override
	public void setTextIcon(String label) {
		super.setTextIcon(label);
		this.label = label;
	}
	
	@Override
	public void draw(Canvas canvas, Projection projection) {
		final double z = mapView.getZoomLevelDouble();

		int newWidth = 1;

		// With baseWidth 10 and threshold 8, zoom 11 gives 30 and zoom 9 gives 20; otherwise 10 is
		// used. Non-inverted gives 20, 10 or 1 for the same zooms.
		if (zoomInverted) {
			// increase line width with increasing zoom
			if (z > zoomThreshold + 2)
				newWidth = baseWidth * 3;

			else if (z > zoomThreshold)
				newWidth = baseWidth * 2;

			else
				newWidth = baseWidth;

		} else {
			// below the threshold the marker is drawn as a single dot

			if (z > zoomThreshold + 2)
				newWidth = baseWidth * 2;

			else if (z > zoomThreshold)
				newWidth = baseWidth;

			else
				newWidth = 1;
		}

		// Rebuilding the text icon is skipped unless the width changed, so a steady zoom reuses
		// the rendered label.
		if (newWidth != currentWidth) {
			currentWidth = newWidth;
			setTextLabelFontSize(currentWidth);
			setTextIcon(label);
		}
		
		// A width of 1 also occurs whenever baseWidth is 1, so markers built with weight 1 or less
		// always draw as dots.
		if(currentWidth == 1) {
			final Paint localPaint = new Paint();
			localPaint.setColor(mTextLabelForegroundColor);
	
			// Converts the geographic position into the inherited pixel point before drawing the
			// circle.
			projection.toPixels(mPosition, mPositionPixels);
			canvas.drawCircle(mPositionPixels.x, mPositionPixels.y, radius, localPaint);
			
		} else {
			super.draw(canvas, projection);
		}
	}

	public double distanceTo(MarkerOverlay marker) {
		return getPosition().distanceToAsDouble(marker.getPosition());
	}

	public double distanceTo(GeoPoint geoPoint) {
		return getPosition().distanceToAsDouble(geoPoint);
	}

	@Override
	public int hashCode() {
		// Markers at the same position hash alike.
		if (getPosition() != null)
			return getPosition().hashCode();

		return super.hashCode();
	}

	public double getRouteDistance() {
		return routeDistance;
	}

	public void setRouteDistance(double routeDistance) {
		this.routeDistance = routeDistance;
	}
	
	public void setZoomThreshold(double threshold, boolean inverted) {
		// Thresholds below 5 are raised to 5.
		zoomThreshold = Math.max(5, threshold);
		zoomInverted = inverted;
	}

	@Override
	public String toString() {
		return label;
	}
}
