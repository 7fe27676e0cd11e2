/*
 * Holds the data of one track point and builds the osmdroid marker that shows it.
 * createOverlayItem reads the tracks view mode from the tracking settings: Speed, Distance and
 * Time give a text marker, Label a label marker, anything else a dot. A label marker opens the
 * comment dialog on click, while the others get an info window with bearing, speed, distance,
 * heeling, time and coordinates, which opens the marker menu on click or long click. counter
 * counts created items and selects which text markers show their unit.
 */
package de.meltefen.boatspeed.tracking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import export.LabelMarker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import app.route.MarkerOverlay;
import app.ui.DisplayFormat;

import java.util.Date;

/**
 * A track point on the map. Creates the map item shown for it, depending on the
 * overlay field chosen in the settings.
 */
public class TrackMarker {

    private final TrackOverlay overlay;
    public GeoPoint position = null;
    /**
     * -1 means no distance: the info window then omits it and text markers show it as 0.
     */
    public float distance = -1;
    public String label;
    public final float speed;
    public int bearing;
    public final long time;
    /**
     * -100000 means no heeling. configureInfoWindow skips this value and 0.
     */
    public float heeling = -100000;
    /**
     * Seeded from the constructor and raised by each createOverlayItem call; every fifth value (0,
     * 5, 10…) shows text with its unit.
     */
    private int counter = 0;
    private Drawable dotIcon = null;

    public TrackMarker(TrackOverlay overlay, GeoPoint position, int bearing, float speed, long time, float heeling, String label, int count) {
        this.overlay = overlay;
        this.position = position;
        this.bearing = bearing;
        this.time = time;
        this.speed = speed;
        this.heeling = heeling;
        this.counter = count;
        this.label = label;
    }

    private void configureInfoWindow(final Marker item) {
        int speedUnits = overlay.ctx.windSettings.getSpeedUnit();
        String snippet = bearing + "\u00B0";
        snippet += "  ";
        snippet += DisplayFormat.formatSpeedWithUnit(speed, speedUnits);
        if (distance > -1) {
            snippet += "  ";
            snippet += DisplayFormat.formatDistance(distance, speedUnits);
        }
        // Heeling appears only when it is shown on the speed screen and is neither the sentinel
        // nor 0.
        if (overlay.showHeeling && heeling != -100000 && heeling != 0) {
            snippet += "  ";
            snippet += Math.round(heeling) + "\u00B0";
        }
        item.setTitle(snippet);
        String description = "";
        description += DisplayFormat.formatDateTime(new Date(time));
        description += " <br/> ";
        description += DisplayFormat.formatCoordinate(position.getLatitude(), DisplayFormat.CoordinateAxis.LAT);
        description += "  ";
        description += DisplayFormat.formatCoordinate(position.getLongitude(), DisplayFormat.CoordinateAxis.LNG);
        item.setSnippet(description);
        // Text and dot items start disabled; ZoomVisibilityListener.setOverlaysVisible enables
        // Marker overlays again.
        item.setEnabled(false);
        View view = item.getInfoWindow().getView();
        // The default touch listener is cleared so the click and long-click listeners set below
        // handle taps on the window.
        view.setOnTouchListener(null);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                item.closeInfoWindow();
                MapDialogs.showMarkerMenu(overlay.ctx, (Marker) item.getInfoWindow().getRelatedObject());
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.closeInfoWindow();
                MapDialogs.showMarkerMenu(overlay.ctx, (Marker) item.getInfoWindow().getRelatedObject());
            }
        });
    }

    private Marker createLabelItem() {
        Marker item = new LabelMarker(overlay.map, overlay.ctx, label);
        return item;
    }

    private Marker createDotItem() {
        Marker item = new Marker(overlay.map);
        item.setAnchor(0.5f, 0.5f);
        item.setIcon(getDotDrawable());
        return item;
    }

    private Marker createTextItem(final TrackingManager.OverlayField field) {
        MarkerOverlay item = new MarkerOverlay(overlay.map, position, 20, 10);
        String text = null;
        switch (field) {
            case Speed:
                // counter 10 shows speed with its unit; 11 to 14 show the bare value from
                // formatAbsSpeed.
                if (counter % 5 == 0) {
                    text = DisplayFormat.formatSpeedWithUnit(speed, overlay.ctx.windSettings.getSpeedUnit());
                } else {
                    text = DisplayFormat.formatAbsSpeed(speed, overlay.ctx.windSettings.getSpeedUnit());
                }
                item.setTextIcon(text);
                break;
            case Distance:
                // Negative distances, such as the -1 marker for none, are shown as 0.
                text = DisplayFormat.formatDistance(Math.max(distance, 0), overlay.ctx.windSettings.getSpeedUnit());
                if (counter % 5 == 0) {
                    item.setTextIcon(text);
                } else {
                    // Keeps only the text before the first space, dropping the unit on four of
                    // every five markers.
                    item.setTextIcon(text.split(" ")[0]);
                }
                break;
            case Time:
                text = DisplayFormat.formatShortTime(new Date(time));
                item.setTextIcon(text);
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * Drawn once per TrackMarker and cached in dotIcon. The bitmap is 20 dp square: a black disc
     * with alpha 1 fills it, then a gray 2 dp ring and a yellow fill of radius 3 dp sit at its
     * centre. At density 2 that is a 40 px bitmap with a 6 px inner radius.
     */
    private Drawable getDotDrawable() {
        if (dotIcon == null) {
            DisplayMetrics dm = overlay.ctx.getResources().getDisplayMetrics();
            Paint paint = new Paint();
            float radius = 20 * dm.density;
            Bitmap icon = Bitmap.createBitmap((int) radius, (int) radius, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            paint.setAlpha(1);
            float center = radius / 2;
            canvas.drawCircle(center, center, center, paint);
            radius = 3 * dm.density;
            paint.setColor(Color.GRAY);
            paint.setAlpha(160);
            paint.setStrokeWidth(2 * dm.density);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(center, center, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.YELLOW);
            canvas.drawCircle(center, center, radius, paint);
            dotIcon = new BitmapDrawable(overlay.ctx.getResources(), icon);
        }
        return dotIcon;
    }

    public Marker createOverlayItem() {
        TrackingManager.OverlayField overlayField = TrackingManager.getInstance(overlay.ctx).getTracksViewMode();
        Marker item = null;
        switch (overlayField) {
            case Speed:
            case Distance:
            case Time:
                item = createTextItem(overlayField);
                break;
            case Label:
                item = createLabelItem();
                break;
            default:
                item = createDotItem();
        }
        // Label markers get the comment dialog instead of an info window.
        if (overlayField == TrackingManager.OverlayField.Label) {
            item.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker clickedItem, org.osmdroid.views.MapView mapView) {
                    MapDialogs.showCommentDialog(overlay.ctx, TrackMarker.this);
                    return true;
                }
            });
        } else {
            configureInfoWindow(item);
        }
        item.setPosition(position);
        // The info window's click handlers hand this related object to the marker menu.
        item.setRelatedObject(this);
        // Raised after the text is built, so the next item made from this point moves one step in
        // the every-fifth cycle.
        counter++;
        return item;
    }

    public GeoPoint getPosition() {
        return position;
    }
}
