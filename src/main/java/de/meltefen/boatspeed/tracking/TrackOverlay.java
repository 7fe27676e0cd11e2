/*
 * Draws stored track points on the CustomMap as a yellow polyline plus one marker per point. It
 * also installs a gesture overlay that opens the edit menu, reapplies the view mode or closes info
 * windows. loadTrack reads one cursor per date and feeds each point to connectPoint, which holds
 * one point back until the next gives its bearing and running distance, while bounds and
 * TripStatistics grow alongside. statistics, totalDistance and lastPoint carry over between
 * loadTrack calls until a call with dayIndex 0 or a reset. reset also removes every Marker and
 * Polyline overlay.
 */
package de.meltefen.boatspeed.tracking;

import android.database.Cursor;
import android.graphics.Color;
import android.view.MotionEvent;

import de.meltefen.boatspeed.navigation.CustomMap;
import export.BoundsBuilder;
import app.ui.NotificationHelper;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TrackOverlay {
    MapsActivity ctx = null;
    /**
     * Both are taken from the activity at construction.
     */
    private TrackDatabase db = null; CustomMap map = null;
    /**
     * Grows with every loaded point until reset, and getBounds returns its box.
     */
    private BoundsBuilder boundsBuilder = new BoundsBuilder();
    boolean showHeeling = false;
    /**
     * Index in the overlay manager where polylines are inserted, so the line sits ahead of the
     * markers added after it.
     */
    private int overlayIndex = 0;
    private TripStatistics statistics = null;
    private TrackMarker lastPoint = null;
    /**
     * The running sum of distances between points. It becomes each marker's distance.
     */
    private float totalDistance = 0f;

    public TrackOverlay(MapsActivity ctx) {
        this.ctx = ctx;
        db = ctx.trackStore;
        map = ctx.mapView;
        // Read once, so a later settings change is not seen by this instance.
        showHeeling = ctx.speedSettings.isShowHeeling();
        setupGestures();
    }

    /**
     * Replaces only the literal "<br/>" with a newline, and null is returned unchanged.
     */
    public static String htmlToText(String s) {
        return s != null ? s.replaceAll("<br/>", "\n") : s;
    }

    /**
     * Called once from the constructor, so the gesture overlay is added a single time per
     * instance.
     */
    private void setupGestures() {
        Overlay mapGestureOverlay = new Overlay() {
            private GeoPoint toGeoPoint(MotionEvent e, MapView mapView) {
                // Converts the touch pixel to map coordinates through the current projection.
                return (GeoPoint)mapView.getProjection().fromPixels( (int)e.getX(), (int)e.getY());
            }

            @Override
            public boolean onLongPress(final MotionEvent e, final MapView mapView) {
                MapDialogs.showTrackEditMenu(ctx, TrackOverlay.this, toGeoPoint(e, mapView));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e, MapView mapView) {
                TrackingManager.OverlayField field = TrackingManager.getInstance(ctx).getTracksViewMode();
                applyViewMode(field);
                return true;
            }
            @Override public boolean onFling(MotionEvent e, MotionEvent e2, float vX, float vY, MapView mapView) {
                // Returns false so the map keeps handling flings itself.
                return false;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                // Closes every marker's info window and consumes the tap.
                for(Overlay ov : map.getOverlays()) {
                    if(ov instanceof Marker) {
                        ((Marker)ov).closeInfoWindow();
                    }
                }
                return true;
            }
        };
        map.addOverlay(mapGestureOverlay);
    }

    public BoundingBox getBounds() {
        return boundsBuilder.toBoundingBox();
    }

    /**
     * A point's overlay item is created only when the next point arrives, because its bearing is
     * the one toward that next point. The very first point is only stored.
     */
    private void connectPoint(TrackMarker marker) {
        // The first point of a run records the current overlay count as the insert position for
        // the polyline.
        if(lastPoint == null) {
            lastPoint = marker;
            overlayIndex = map.getOverlayManager().size();
            return;
        }
        // [0] distance, [1] bearing from the previous point
        float[] dist = NotificationHelper.distanceBetween(lastPoint.position, marker.position);
        totalDistance+= dist[0];
        int bearing = Math.round(dist[1]);
        // Folds negative bearings into 0 to 359. Example: -90.4 rounds to -90 and becomes 270.
        if(bearing < 0) bearing+= 360;
        marker.distance = totalDistance;
        // The bearing belongs to the previous point, and its marker is built only now.
        lastPoint.bearing = bearing;
        Marker startMarker = lastPoint.createOverlayItem();
        map.getOverlayManager().add(startMarker);
        lastPoint = marker;
    }

    private void addPolyline(List<GeoPoint> points) {
        Polyline line = new Polyline();
        line.setEnabled(true);
        line.setPoints(points);
        line.getPaint().setColor(Color.YELLOW);
        line.getPaint().setStrokeWidth(15f);
        map.getOverlayManager().add(overlayIndex, line);
    }

    /**
     * Load a track by date and add it to the map
     * @return true if track loaded
     */
    public boolean loadTrack(int dayIndex, Date date) {
        Cursor c = db.getTrackingData(date);
        // Restarts when no statistics exist yet or for the first date, so later dates continue the
        // distance and connect to the previous date's last point.
        if(statistics == null | dayIndex == 0) {
            statistics = new TripStatistics(ctx);
            totalDistance = 0f;
            lastPoint = null;
            map.setTextOverlay(ctx.getText(TrackingManager.getInstance(ctx).getTracksViewMode().getTitleRes()).toString());
        }
        boolean hasData = false;
        if(c != null && c.getCount() > 0) {
            hasData = true;
            int idxLat = c.getColumnIndex("lat");
            int idxLon = c.getColumnIndex("lng");
            int idxTime = c.getColumnIndex("timestamp");
            int idxSpeed = c.getColumnIndex("speed");
            int idxCourse = c.getColumnIndex("bearing");
            int idxHeeling = c.getColumnIndex("heeling");
            int idxDesc = c.getColumnIndex("comment");
            List<GeoPoint> points = new LinkedList<>();
            int i = 0;
            while (c.moveToNext()) {
                TrackMarker marker = new TrackMarker(this,
                        new GeoPoint(c.getDouble(idxLat), c.getDouble(idxLon)),
                        c.getInt(idxCourse),
                        c.getFloat(idxSpeed),
                        c.getLong(idxTime),
                        c.getFloat(idxHeeling),
                        c.getString(idxDesc),
                        i++);
                points.add(marker.getPosition());
                connectPoint(marker);
                boundsBuilder.include(marker.getPosition());
                statistics.addPoint(marker);
            }
            // Passing the held-back point with itself makes connectPoint build its marker, because
            // no next point will come. lastPoint stays set afterwards.
            connectPoint(lastPoint);
            // Inserted at overlayIndex rather than appended.
            addPolyline(points);
            if(statistics != null) statistics.showStats();
        }
        // Closed whether or not it had rows.
        if(c != null) c.close();
        return hasData;
    }

    /**
     * Remove all track markers and lines
     */
    public void reset() {
        // Removals are collected first and applied after the loop, not made during the iteration
        // over the overlays.
        List<Overlay> removeIt = new LinkedList<>();
        for(Overlay item : map.getOverlays()) {
            if(item instanceof Marker) {
                removeIt.add(item);
            } else if(item instanceof Polyline) {
                removeIt.add(item);
            }
        }
        map.getOverlayManager().removeAll(removeIt);
        // Later polylines are inserted at the end of what remains.
        overlayIndex = map.getOverlayManager().size();
        boundsBuilder = new BoundsBuilder();
        statistics = null;
        totalDistance = 0f;
        lastPoint = null;
    }

    /**
     * Only the text overlay title depends on field here; the rest refreshes the activity's
     * overlays and panel.
     */
    public void applyViewMode(TrackingManager.OverlayField field) {
        map.setTextOverlay(ctx.getText(field.getTitleRes()).toString());
        ctx.refreshOverlays();
        ctx.setPanelActive(true);
    }
}
