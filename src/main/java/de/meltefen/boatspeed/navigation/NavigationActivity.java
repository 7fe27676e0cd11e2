/*
 * Navigation screen built on SpeedActivity: it sets up a CustomMap and hands map and settings to a
 * RouteController. It then forwards location updates, options-menu events and view taps to that
 * controller. Setup order matters: osmdroid is configured first, the map is set up from a state
 * Bundle in onCreate, and the controller is created only after that. onStart wires the speed,
 * bearing and route-distance views to tap modes and dialogs, then imports a GPX file from the
 * intent, if there is one. Pause, resume and save-state calls are passed on to the map.
 */
package de.meltefen.boatspeed.navigation;

import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.route.RouteSettings;
import app.ui.SettingsDialog;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.speed.SpeedActivity;
import de.meltefen.boatspeed.speed.SpeedSettingsDialog;
import de.meltefen.boatspeed.speed.SpeedView;

public class NavigationActivity extends SpeedActivity {

    private CustomMap mapView = null;
    /**
     * Package-visible; GpxImporter reaches routeController directly, and routeSettings decides
     * view visibility in GO mode.
     */
    RouteSettings routeSettings = null;
    RouteController routeController = null;
    /**
     * Looked up in onCreate; the listeners set in onStart rely on it being there.
     */
    SpeedView routeDistanceView;

    /**
     * Each short-tap handler advances the controller's tap mode with the mode tied to the tapped
     * view.
     */
    private void onRouteAndPositionTapped(View view) {
        routeController.advanceTapMode(RouteController.TapMode.TapToRouteAndPosition);
    }

    private void onPositionTapped(View view) {
        routeController.advanceTapMode(RouteController.TapMode.TapToPosition);
    }

    private void onRouteTapped(View view) {
        routeController.advanceTapMode(RouteController.TapMode.TapToRoute);
    }

    /**
     * The long-tap handlers return true to consume the event, so no click follows the long press.
     */
    private boolean onSettingsLongTapped(View view) {
        SettingsDialog.showSettingsDialog(NavigationActivity.this);
        return true;
    }

    private boolean onPositionLongTapped(View view) {
        RouteDialogs.showRouteSettings(NavigationActivity.this);
        return true;
    }

    private boolean onRouteLongTapped(View view) {
        RouteDialogs.showRouteActions(NavigationActivity.this, routeController, null);
        return true;
    }

    @Override
    protected int[] getDisabledMenuIds() {
        // This activity reports the navigation menu entry as disabled.
        return new int[]{R.id.menu_navigation};
    }

    /**
     * Empty override, so this screen produces no speech output.
     */
    @Override
    protected void speak(String text) {
    }

    @Override
    protected void setupLayout(Bundle savedInstanceState) {
        layoutStub.setLayoutResource(R.layout.activity_navigation);
        layoutStub.inflate();
        setTitle(R.string.navigation);
    }

    /**
     * The primary view is the bearing view and the secondary one the speed view.
     */
    SpeedView getPrimarySpeedView() {
        return bearingView;
    }

    public CustomMap getMapView() {
        return mapView;
    }

    SpeedView getSecondarySpeedView() {
        return speedView;
    }

    /**
     * Does nothing, and shows no toast, while the map is not yet set up.
     */
    public void followMyLocation() {
        if (mapView != null) {
            mapView.setFollowingLocation(true);
            Toast.makeText(getApplicationContext(), R.string.followingLocation, Toast.LENGTH_SHORT).show();
        }
    }

    private void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * NONE shows speed and bearing and hides route distance. GO shows each view when either of its
     * two settings is on. Any other mode leaves visibility unchanged.
     */
    public void updateViewVisibility(RouteController.RouteMode routeMode){
        switch (routeMode) {
            case NONE:
                setViewVisible(speedView, true);
                setViewVisible(bearingView, true);
                setViewVisible(routeDistanceView, false);
                break;
            case GO:
                setViewVisible(speedView, routeSettings.isDisplayNavigationSpeed() || routeSettings.isDisplayNavigationVmg());
                setViewVisible(bearingView, routeSettings.isDisplayNavigationHeading() || routeSettings.isDisplayNavigationRoute());
                setViewVisible(routeDistanceView, routeSettings.isDisplayNavigationDistance() || routeSettings.isDistanceNextWaypoint());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate and before setupMap, which throws unless this has happened.
        CustomMap.initOsmdroid(getApplicationContext());
        super.onCreate(savedInstanceState);

        routeSettings = new RouteSettings(this);
        final Bundle state = getSavedState();

        mapView = this.findMap(R.id.map);

        // Own location is always requested here, and symbol size follows the route settings;
        // setupMap reads both from this Bundle.
        state.putBoolean("showMyLocation", true);
        state.putBoolean("showLargeSymbols", routeSettings.isLargeSymbols());
        mapView.setupMap(state, windSettings);

        routeDistanceView = findViewById(R.id.viewRouteDistance);

        // Created after setupMap, so the controller receives a fully configured map.
        routeController = new RouteController(this, this.mapView, routeSettings);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Instead of building a menu, a context-menu request on the latitude or longitude view
        // opens the speed settings; other views get no context menu.
        if (v != null && (v.getId() == R.id.viewLong || v.getId() == R.id.viewLat)) {
            SpeedSettingsDialog.showSpeedSettings(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.routing_menu, menu);
        // Lets the controller adjust its items once the routing menu has been inflated.
        this.routeController.onMenuCreated(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The base class handles the update first, then the route controller once it exists.
        super.onLocationChanged(location);
        if (this.routeController != null) {
            this.routeController.onLocationChanged(location);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The route controller gets the first chance; items it does not handle go to the base
        // class.
        if (this.routeController.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) {
            // Keeps the map's pause and resume in step with the activity lifecycle.
            this.mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mapView != null) {
            // Stores the zoom under the key setupMap reads for its starting zoom.
            mapView.saveZoom(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the options menu on each start, which calls onMenuCreated on the controller
        // again.
        invalidateOptionsMenu();

        // initialize event handling
        speedView.setOnClickListener(v -> onRouteAndPositionTapped(v));
        this.bearingView.setOnClickListener(v -> onPositionTapped(v));
        this.routeDistanceView.setOnClickListener(v -> onRouteTapped(v));
        this.speedView.setOnLongClickListener(v -> onSettingsLongTapped(v));
        this.bearingView.setOnLongClickListener(v -> onPositionLongTapped(v));
        this.routeDistanceView.setOnLongClickListener(v -> onRouteLongTapped(v));

        // import other gpx
        GpxImporter.importFromIntent(NavigationActivity.this);
    }
}
