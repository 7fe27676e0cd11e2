package de.meltefen.boatspeed.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import app.ui.Logger;
import app.ui.WindSettings;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

import de.meltefen.boatspeed.R;

import java.io.File;
import java.util.UUID;

import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;

public class CustomMap extends MapView {

    static private final Logger LOG = new Logger(CustomMap.class);

    /**
     * Static, so one initOsmdroid call covers every map instance in the process; setupMap checks
     * it before doing anything.
     */
    static private boolean initialized = false;
    /**
     * Stays null unless setupMap was asked to show the own location; the location methods below
     * then do nothing, return false or return null.
     */
    private MyLocationNewOverlay myLocationOverlay = null;
    /**
     * Read by TextOverlay.draw on every redraw; the text shows only while this is true and
     * textOverlay is non-null.
     */
    private boolean textOverlayVisible = false;
    private String textOverlay = null;

    public CustomMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        LOG.logDebug("TilesCache=" + Configuration.getInstance().getTileFileSystemCacheMaxBytes());
    }

    /**
     * Configures the shared osmdroid Configuration singleton: base path and tile cache go to the
     * app cache directory, stored preferences are loaded, then a user agent and a tile expiry are
     * set.
     */
    public static void initOsmdroid(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Configuration.getInstance().setOsmdroidBasePath(context.getCacheDir());
        Configuration.getInstance().setOsmdroidTileCache(new File(context.getCacheDir(), "osmdroid_tiles"));
        Configuration.getInstance().load(context, sharedPreferences);

        // Set again after load, so the cache directory stays in effect even if load replaced the
        // paths with values from the stored preferences.
        Configuration.getInstance().setOsmdroidBasePath(context.getCacheDir());
        Configuration.getInstance().setOsmdroidTileCache(new File(context.getCacheDir(), "osmdroid_tiles"));

        // --- set a user agent ---
        String userAgent = "example.boatspeed-" + UUID.randomUUID();
        // Each call builds a new random suffix, so the agent string differs from one call to the
        // next.
        Configuration.getInstance().setUserAgentValue(userAgent);

        // Karten werden nur alle 28 Tage aktualisiert
        Configuration.getInstance().setExpirationOverrideDuration(28L * 24 * 60 * 60 * 1000);

        // Set only after all settings are applied; setupMap refuses to run until this flag is
        // true.
        initialized = true;
    }

    /**
     * wrapper with error handling: on failure the current zoom level is returned
     */
    @Override
    public double zoomToBoundingBox(final BoundingBox boundingBox,
                    final boolean animated, final int pPadding, final double pMaxZoomLevel,
                    final Long animationSpeed) {
        // Before the first layout the map has no size, and osmdroid's fit would loop forever.
        if (getWidth() == 0 || getHeight() == 0) {
            return getZoomLevelDouble();
        }
        try {
            return super.zoomToBoundingBox(boundingBox, animated, pPadding, pMaxZoomLevel,
                    animationSpeed);
        } catch (Exception e) {
            // Any exception from the fit is logged together with the box and swallowed, so callers
            // always get a zoom level back, the current one on failure.
            LOG.logException("BoundingBox= " + boundingBox, e);
            return getZoomLevelDouble();
        }
    }

    public void addOverlay(Overlay overlay) {
        getOverlays().add(overlay);
    }

    public void addEventsReceiver(MapEventsReceiver receiver) {
        // Wraps the receiver in a MapEventsOverlay and appends it to the overlay list, so map tap
        // events reach the receiver.
        MapEventsOverlay overlay = new MapEventsOverlay(receiver);
        getOverlays().add(overlay);
    }

    /**
     * Has no effect until setupMap has created the own-location overlay.
     */
    public void setFollowingLocation(boolean follow) {
        if (myLocationOverlay != null) {
            if (follow) {
                myLocationOverlay.enableFollowLocation();
            } else {
                myLocationOverlay.disableFollowLocation();
            }
        }
    }

    /**
     * Reads showLargeSymbols, SETTING_ZOOM and showMyLocation from state, with defaults true, 15.5
     * and true, so an empty Bundle still gives a working map.
     */
    public void setupMap(Bundle state, WindSettings windSettings) {
        if (!initialized) {
            throw new RuntimeException("Call initOsmdroid!");
        }

        final Context context = this.getContext();

        int baseMapId = windSettings.getBaseMap();
        if (baseMapId == R.id.base_map_hikebike) {
            this.setTileSource(TileSourceFactory.HIKEBIKEMAP);
        } else if (baseMapId == R.id.base_map_topo) {
            this.setTileSource(TileSourceFactory.OpenTopo);
        } else if (baseMapId == R.id.base_map_filter) {
            // The filter option is MAPNIK tiles with a TilesOverlay filter added.
            this.setTileSource(TileSourceFactory.MAPNIK);
            // Inverts only the base tiles overlay; the sea-map layer added below clears its own
            // filter and keeps its normal colours.
            this.getOverlayManager().getTilesOverlay().setColorFilter(
                    TilesOverlay.INVERT_COLORS);
        } else {
            // Fallback for any base-map id other than the three checked above.
            this.setTileSource(TileSourceFactory.MAPNIK);
        }

        this.setClickable(true);
        if (WindSettings.showZoomButtons()) {
            this.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        } else {
            this.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        }
        this.setMultiTouchControls(true);
        // The default true scales tiles to the screen density, which gives larger symbols.
        this.setTilesScaledToDpi(state.getBoolean("showLargeSymbols", true));

        // A separate tile provider lets the OpenSeaMap layer load its own tiles on top of
        // whichever base map was chosen.
        final MapTileProviderBase tileProvider = new MapTileProviderBasic(context);
        final TilesOverlay seaMapOverlay = new TilesOverlay(tileProvider, context);
        // Colour 0 is fully transparent, so sea-map tiles that are still loading leave the base
        // map visible instead of covering it with a placeholder.
        seaMapOverlay.setLoadingBackgroundColor(0);
        seaMapOverlay.setLoadingLineColor(0);
        seaMapOverlay.setColorFilter(null);
        tileProvider.setTileSource(TileSourceFactory.OPEN_SEAMAP);
        // Overlays draw in list order, so this layer sits above the base tiles and below
        // everything added after it.
        this.getOverlays().add(seaMapOverlay);
        this.getOverlayManager().add(new CopyrightOverlay(context));
        this.getOverlayManager().add(new TextOverlay(context));


        // Falls back to 15.5 when the Bundle holds no value saved by saveZoom.
        double zoomLevel = state.getDouble("SETTING_ZOOM", 15.5);

        this.getController().setZoom(zoomLevel);

        if (state.getBoolean("showMyLocation", true)) {
            myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(context), this);

            myLocationOverlay.enableMyLocation();

            Bitmap myLocationIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            Bitmap navigationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.round_navigation_white_48);
            // The launcher bitmap marks the position when standing, the navigation arrow the
            // position when moving with a bearing.
            myLocationOverlay.setDirectionArrow(myLocationIcon, navigationIcon);

            // Following starts switched on; setFollowingLocation changes it later.
            myLocationOverlay.enableFollowLocation();
            this.getOverlays().add(myLocationOverlay);
        }

        ScaleBarOverlay scaleBar = new ScaleBarOverlay(this);
        if (windSettings.getSpeedUnit() == R.id.menu_kph) {
            scaleBar.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
        } else {
            scaleBar.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
        }
        getOverlayManager().add(scaleBar);
    }

// ------------------------------------------------------------------------
// MyLocationNewOverlay
// ------------------------------------------------------------------------

    public boolean isFollowingLocation() {
        if (myLocationOverlay != null) {
            return myLocationOverlay.isFollowLocationEnabled();
        }
        return false;
    }

    /**
     * Removing and re-adding moves the overlay to the end of the list, so it draws above any
     * overlays added since setupMap.
     */
    public void refreshLocationOverlay() {
        if (myLocationOverlay != null) {
            this.getOverlayManager().remove(myLocationOverlay);
            this.getOverlayManager().add(myLocationOverlay);
        }
    }

// ------------------------------------------------------------------------
// Save State
// ------------------------------------------------------------------------

    public void saveZoom(Bundle savedInstanceState) {
        // Written under the same key that setupMap reads, so a map set up from this Bundle reopens
        // at the same zoom.
        savedInstanceState.putDouble("SETTING_ZOOM", this.getZoomLevelDouble());
    }

    public GeoPoint getMyLocation() {
        if (myLocationOverlay != null) {
            return myLocationOverlay.getMyLocation();
        }
        return null;
    }

    /**
     * The new text appears from the next redraw of the map.
     */
    public void setTextOverlay(String value) {
        textOverlay = value;
    }

    public void setTextOverlayVisible(boolean visible) {
        textOverlayVisible = visible;
    }


    /**
     * Draws the outer map's textOverlay string right-aligned near the top-right corner, reading
     * the outer fields at draw time.
     */
    class TextOverlay extends Overlay {
        private float textSize = 12;
        private Paint paint;

        TextOverlay(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            paint = new Paint();
            paint.setAntiAlias(true);
            // Turns 12 dp into pixels: at density 2.0 the text size is 24 px.
            textSize = dm.density * 12;
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.RIGHT);
        }

        @Override
        public void draw(Canvas c, Projection pProjection) {
            if (textOverlayVisible && textOverlay != null) {
                // Right-aligned at x = width minus textSize/2, with the baseline at y = textSize:
                // on a 1080 px canvas with 24 px text, the text ends at x 1068 with its baseline
                // 24 px down.
                c.drawText(textOverlay, c.getWidth() - (textSize / 2), textSize, paint);
            }
        }
    }

}
