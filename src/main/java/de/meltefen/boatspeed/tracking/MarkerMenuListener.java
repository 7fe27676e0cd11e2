/*
 * Handles clicks in a marker's menu, where the marker's related object is expected to be a
 * TrackMarker. Item 0 deletes the single point. Items 1 and 2 open a confirm dialog whose listener
 * reads ctx and dates back from this object. Item 3 shares the waypoint, and item 4 switches to
 * label mode and opens the comment editor. Any exception is caught and logged with the point's
 * time and the item position.
 */
package de.meltefen.boatspeed.tracking;

import android.content.DialogInterface;

import app.ui.NotificationHelper;
import de.meltefen.boatspeed.R;
import org.osmdroid.views.overlay.Marker;

import java.util.List;

class MarkerMenuListener implements DialogInterface.OnClickListener {
    /**
     * A raw List, whose elements the range-delete listeners cast to Date.
     */
    final Marker marker; final MapsActivity ctx; final List dates;

    MarkerMenuListener(Marker marker, MapsActivity ctx, List dates) {
        this.marker = marker;  this.ctx = ctx; this.dates = dates;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            TrackMarker trackMarker = (TrackMarker) marker.getRelatedObject();
            long time = trackMarker.time;
            switch (which) {
                case 0: 
                {
                    // Marks the point deleted, removes its marker from the map right away, then
                    // calls selectDates with the same dates.
                    TrackDatabase.Holder.getInstance(ctx).markLocationDeleted(time);
                    marker.remove(ctx.mapView);
                    ctx.selectDates(dates);
                    break;
                }
                case 1: {
                    // The range listeners read the first or last date, so they are only offered
                    // when dates is non-empty.
                    if(dates != null && dates.size() > 0)
                        MapDialogs.showConfirmDialog(ctx, R.string.delete_to_here, new DeleteToHereListener(this, time));
                    break;
                }
                case 2: {
                    if(dates != null && dates.size() > 0)
                        MapDialogs.showConfirmDialog(ctx, R.string.delete_from_here, new DeleteFromHereListener(this, time));
                    break;
                }
                case 3:
                {
                    // The share text is "Waypoint: " plus the title, a newline and the snippet
                    // with its <br/> tags turned into newlines.
                    String description = "Waypoint: ".concat(String.valueOf(marker.getTitle())).concat("\n");
                    description+= TrackOverlay.htmlToText(marker.getSnippet());
                    ctx.showShareDialog(description, NotificationHelper.toLocation(marker.getPosition()), true);
                    break;
                }
                case 4:
                {
                    // Same steps as choosing Label in the view-mode menu, done before opening the
                    // comment editor.
                    TrackingManager.OverlayField field = TrackingManager.OverlayField.Label;
                    ctx.trackOverlay.applyViewMode(field);
                    TrackingManager.getInstance(ctx).setTracksViewMode(field);
                    ctx.refreshOverlays();
                    ctx.setPanelActive(true);
                    MapDialogs.showCommentDialog(ctx, trackMarker);
                    break;
                }
                default: break;
            }
        } catch(Exception ex) {
            MapDialogs.log.logException("On InfoWindow Callback: ".concat(String.valueOf(((TrackMarker)marker.getRelatedObject()).time)).concat(", pos: ").concat(String.valueOf(which)), ex);
        }
    }
}
