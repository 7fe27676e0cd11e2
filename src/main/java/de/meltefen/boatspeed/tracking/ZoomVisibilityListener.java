/*
 * Shows or hides track point markers and the map's text overlay as the zoom level changes. In any
 * tracks view mode but Label, zooming above the threshold shows them and below it hides them. In
 * Label mode the first zoom event shows them and they stay. setThreshold sets the threshold, reset
 * drops it to 0 and marks them hidden, and setOverlaysVisible applies a state to the map.
 */
package de.meltefen.boatspeed.tracking;

import de.meltefen.boatspeed.navigation.CustomMap;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Marker;

import java.util.Iterator;

/**
 * This class handles automatic hiding and showing of Labels on trackpoints. This is done to
 * that the map doesn't become too crowded when displaying all pois at once.
 */
public class ZoomVisibilityListener implements MapListener {

    private double zoomThreshold = 12;
    private CustomMap map;
    private TrackingManager settings;
    /**
     * The state last applied by setOverlaysVisible; onZoom compares against it to skip redundant
     * changes.
     */
    private boolean overlaysVisible = false;

    /**
     * Constructor
     *
     * @param map      MapView
     */
    public ZoomVisibilityListener(CustomMap map, TrackingManager settings) {
        this.map = map;
        this.settings = settings;
    }

    /**
     * Listen to zoom events
     */
    @Override
    public boolean onZoom(ZoomEvent event) {
        // Label mode with markers already visible falls through both tests and changes nothing.
        if (settings.getTracksViewMode() != TrackingManager.OverlayField.Label || !overlaysVisible) {
            if (settings.getTracksViewMode() != TrackingManager.OverlayField.Label || overlaysVisible) {
                // A zoom level exactly at the threshold leaves the state as it is.
                if (event.getZoomLevel() > zoomThreshold && !overlaysVisible) {
                    setOverlaysVisible(true);
                } else if (event.getZoomLevel() < zoomThreshold && overlaysVisible) {
                    setOverlaysVisible(false);
                }
            } else {
                // Label mode with markers hidden: shown regardless of zoom.
                setOverlaysVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        return false;
    }

    public void reset() {
        // With threshold 0, the next zoom event in a non-Label mode shows the markers.
        zoomThreshold = 0;
        overlaysVisible = false;
    }

    public void setOverlaysVisible(boolean visible) {
        Iterator<Overlay> pathOverlays = map.getOverlays().iterator();
        while (pathOverlays.hasNext()) {
            Overlay pathOverlay = pathOverlays.next();
            // Only Marker instances are toggled.
            if (pathOverlay instanceof Marker) {
                pathOverlay.setEnabled(visible);
            }
        }
        // The map's text overlay follows the same state as the markers.
        map.setTextOverlayVisible(visible);
        map.invalidate();
        overlaysVisible = visible;
    }

    public void setThreshold(double zoom) {
        // Half a level is added so integer zoom levels never equal it: setThreshold(14) hides at
        // 14 and shows at 15.
        zoomThreshold = zoom + 0.5;
    }
}
