/*
 * Base of the main screens. onCreate builds the drawer frame, applies language, keep-screen-on and
 * fullscreen from WindSettings, and stores the screen's class as the last activity. Drawer and
 * options menu share one dispatch in onOptionsItemSelected. updateActionBarMenu brings either menu
 * in line with the buy entry, disabled items, action bar icon, speed unit and location format.
 * Position views registered by a subclass open a share dialog on long press, which can launch the
 * maps app or a share chooser.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.anchor.AnchorAlertActivity;
import de.meltefen.boatspeed.navigation.NavigationActivity;
import de.meltefen.boatspeed.other.LockScreenActivity;
import de.meltefen.boatspeed.other.RegattaActivity;
import de.meltefen.boatspeed.speed.SpeedActivity;
import de.meltefen.boatspeed.speed.SpeedTheme;
import de.meltefen.boatspeed.tracking.MapsActivity;
import de.meltefen.boatspeed.tracking.TrackingActivity;

import app.wind.SpeechAnnouncer;
import org.osmdroid.util.GeoPoint;

import java.util.Date;
import java.util.Locale;

/**
 * Abstract base class for speed activities.
 */
abstract public class BoatSpeedActivity extends TrackingActivity {

    /**
     * Created in onCreate before the superclass onCreate runs, so this is null until then. It
     * reads every value through this activity's getAppPreferences.
     */
    public WindSettings windSettings = null;

    /**
     * Used both as the target package and for the explicit activity class in openInGoogleMaps.
     */
    private static String googleMapsPackage = "com.google.android.apps.maps";
    /**
     * onPause calls shutdown on it without a null check, so it relies on onCreate having assigned
     * it.
     */
    protected SpeechAnnouncer speechAnnouncer = null;

    /**
     * Looked up from the drawer layout in onCreate; null before that.
     */
    protected ViewStub layoutStub;
    /**
     * Only read in this class: shareCurrentPosition and getLastLocation see null until a location
     * is assigned.
     */
    protected Location lastLocation;

    /**
     * Assigned in onCreate; openDrawer, closeDrawer and isDrawerOpen need that to have run.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Set by registerPositionViews and compared in onCreateContextMenu; both stay null on screens
     * that never register them.
     */
    private TextView altPositionView;
    private TextView positionView;


    /**
     * Open the navigation drawer.
     */
    public void openDrawer() {
        // Same START edge that isDrawerOpen checks, so the action bar toggle stays consistent.
        drawerLayout.openDrawer(Gravity.START);
    }

    ///////////// help functions ///////////////////////////////////////////////

    public void registerPositionViews(TextView view, TextView altView) {
        this.positionView = view;
        this.altPositionView = altView;
        // Registering for the context menu is what routes a long press on these views to
        // onCreateContextMenu, which opens the share dialog.
        registerForContextMenu(view);
        registerForContextMenu(altView);
    }

    /**
     * Restart this activity, used after changing settings.
     */
    public void restartActivity() {
        // NEW_TASK together with CLEAR_TASK discards the whole task, including the back stack, so
        // a fresh instance runs onCreate again. That re-applies locale, fullscreen and menu state
        // from the saved settings.
        Intent intent = new Intent(this, this.getClass());
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * A null location shows nothing. The distance line is added only when myLocation is known.
     * Because useText is false, this text appears only in the dialog; the share button sends
     * coordinates plus the current time instead.
     */
    public void shareLocation(GeoPoint location, GeoPoint myLocation) {
        if(location == null) {
            return;
        }
        // Stays empty, adding no line, when the own location is unknown.
        String distanceToPos = "";
        if (myLocation != null) {
            // The distance unit follows the speed unit setting, which is stored as a menu item id.
            distanceToPos = DisplayFormat.formatDistance((float) myLocation.distanceToAsDouble(location), windSettings.getSpeedUnit()) + " " + getString(R.string.from_my_location) + "\n";
        }
        // Becomes the dialog message: the optional distance line, then latitude and longitude
        // separated by a space.
        String markerText = distanceToPos
                + DisplayFormat.formatCoordinate(location.getLatitude(), DisplayFormat.CoordinateAxis.LAT) + " "
                + DisplayFormat.formatCoordinate(location.getLongitude(), DisplayFormat.CoordinateAxis.LNG);

        // The dialog works on an android Location for both maps and sharing, so the point is
        // converted first.
        Location markerLocation = NotificationHelper.toLocation(location);
        showShareDialog(markerText, markerLocation, false);
    }

    protected void showHelp() {
        // Help is shown by ActivityUtils with this activity as its context.
        ActivityUtils.showHelp(this);
    }

    /**
     * Builds a geo URI whose query repeats the point as its own label, e.g. lat 54.3, lon 10.1
     * gives "geo:54.3,10.1?q=54.3,10.1(54.3,10.1)". Double concatenation always uses '.' as the
     * decimal separator, whatever the locale.
     */
    public void openInGoogleMaps(Location location) {

        // Center the map on the given location
        String lat = location.getLatitude() + "";
        String lon = location.getLongitude() + "";
        String uriString = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + lat + "," + lon + ")";

        // ACTION_VIEW on a geo URI asks a maps app to show the point with a marker.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        // The intent is restricted to the maps package, so no other map app is offered. If nothing
        // resolves, or if starting still throws, the user gets the same "not installed" toast.
        intent.setClassName(googleMapsPackage, "com.google.android.maps.MapsActivity");
        intent.setPackage(googleMapsPackage);
        // Checking resolveActivity first means a missing app normally ends in a toast rather than
        // an exception.
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                startActivity(intent);
            } catch (Exception ex) {
                // Logged, then reported with the same toast as the unresolved branch.
                AppLog.logException("Google maps not present", ex);
                Toast.makeText(this, R.string.google_maps_not_installed, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.google_maps_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    protected void shareCurrentPosition() {
        // lastLocation is null until a fix arrives; in that case showShareDialog returns without
        // showing anything.
        showShareDialog(getResourceString(R.string.open_maps_or_share_text), lastLocation, false);
    }

    /**
     * Returns silently when text or location is null. The dialog's two buttons either open the
     * location in the maps app or hand text, location and useText unchanged to sendShareIntent.
     */
    public void showShareDialog(final String text, final Location location, boolean useText) {
        if(text == null || location == null) {
            return;
        }
        // The message is the given text; back or a touch outside dismisses the dialog without any
        // action.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_menu_share)
                .setTitle(getResourceString(R.string.share_position))
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getResourceString(R.string.google_maps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // location is captured as final, so the button uses the value the dialog
                        // was built with.
                        openInGoogleMaps(location);
                    }
                })
                .setNeutralButton(R.string.share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendShareIntent(text, location, useText);
                    }
                })
                .setCancelable(true).show();
    }

    /**
     * With useText true the given text is sent as is. Otherwise the text is ignored and
     * coordinates plus the current date and time are sent, so location must then be non-null.
     */
    public void sendShareIntent(final String text, final Location location, boolean useText) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Subject and chooser title both use the share_position string.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResourceString(R.string.share_position));
        if (useText) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    DisplayFormat.formatCoordinate(location.getLatitude(), DisplayFormat.CoordinateAxis.LAT)
                            + ", "
                            + DisplayFormat.formatCoordinate(location.getLongitude(), DisplayFormat.CoordinateAxis.LNG)
                            + "\n" + DisplayFormat.formatDateTime(new Date())
            );
        }
        // Wrapping in a chooser makes the target app be picked on every share.
        startActivity(Intent.createChooser(sendIntent, getResourceString(R.string.share_position)));
    }

    /**
     * Called when a speed unit is chosen in a menu; checks it in both menus.
     */
    protected void onSpeedUnitChanged(int newUnitId) {
        // A subclass overriding this must call through, or the menu check marks stop following the
        // chosen unit.
        updateSpeedUnitMenu(newUnitId);
    }

    protected void updateSpeedUnitMenu(int currentUnit) {
        // Only these three ids count as speed units. currentUnit is a menu item id, not an index.
        int[] unitIds = new int[]{R.id.menu_kmh, R.id.menu_ms, R.id.menu_kph};

        // Either menu may still be null, because the options menu is only created later; missing
        // menus and missing items are skipped. Exactly the item equal to currentUnit ends up
        // checked.
        Menu[] menus = new Menu[]{navigationMenu, optionsMenu};
        // For example, with currentUnit menu_ms, menu_ms is checked and menu_kmh and menu_kph are
        // unchecked in every menu present.
        for (Menu m : menus) {
            if (m != null) {
                AppLog.logDebug("Menu: " + m);
                for (int i = 0; i < unitIds.length; i++) {
                    int unitId = unitIds[i];

                    MenuItem item = m.findItem(unitId);
                    if (item != null) {
                        item.setChecked(unitId == currentUnit);

                        AppLog.logDebug("Setting " + item + " to " + item.isChecked() + " for:" + (unitId == currentUnit));
                    }
                }
            }
        }
    }

    /**
     * The URL is read from the homepage string resource on each call.
     */
    public void gotoHomepage(View v) {
        try {
            // Failure to start the view intent, for example when no app handles the URL, is
            // reported with a toast and a stack trace instead of crashing.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResourceString(R.string.homepage)));
            startActivity(myIntent);
        } catch (Exception e) {
            Toast.makeText(this, getResourceString(R.string.error_homepage), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    ///////////// application life cycle ///////////////////////////////////////////////

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the field is non-null while the superclass onCreate
        // runs. Constructing it also applies the saved coordinate format to DisplayFormat.
        windSettings = new WindSettings(this);
        super.onCreate(savedInstanceState);

        // set language of locale

        Configuration configuration = getResources().getConfiguration();
        // English is forced only when the setting is on; otherwise the device default is used.
        // This must happen before setContentView so the layout inflates with strings in the chosen
        // language.
        configuration.setLocale(windSettings.isEnglishLanguage() ? Locale.ENGLISH : Locale.getDefault());
        // updateConfiguration is deprecated; together with Resources.getColor(int) below, that is
        // what the deprecation suppression on onCreate covers.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        // The screen stays on for as long as any of these activities is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (windSettings.isFullscreen()) {
            // The flag is only ever set here, never cleared, so switching fullscreen off takes
            // effect in a new instance such as the one restartActivity starts.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Action bar setup failures are only logged, so onCreate still goes on to set the content
        // view.
        try {
            // getSupportActionBar is null when the theme has no action bar, so both calls are
            // guarded.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // The colour from R.color.actionBarBackground replaces the theme's bar background.
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.actionBarBackground))
                );
            }
        } catch (Exception ise) {
            AppLog.logException(ise, ise);
        }

        // Every findViewById below looks in this layout, so it must come first.
        setContentView(R.layout.navigation_drawer);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.nav_view);
        // Kept in the field so updateSpeedUnitMenu can update the drawer menu as well as the
        // options menu.
        navigationMenu = navView.getMenu();
        // The drawer menu is brought in line now; the options menu does not exist yet and gets the
        // same update in onCreateOptionsMenu.
        updateActionBarMenu(navigationMenu);
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menu) {

                        // The drawer closes on every selection, before the item's action runs.
                        drawerLayout.closeDrawers();

                        // Drawer selections go through the same dispatch as the options menu, so
                        // both menus behave alike. The selection is always reported as handled.
                        onOptionsItemSelected(menu);

                        return true;
                    }
                }
        );

        layoutStub = findViewById(R.id.layout_stub);

        // The action bar view may be absent. When present, tapping it toggles the drawer.
        View actionbar = findViewById(R.id.action_bar);
        if (actionbar != null) {
            actionbar.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isDrawerOpen()) {
                                closeDrawer();
                            } else {
                                openDrawer();
                            }
                        }
                    }
            );
        }

        // Stores the concrete subclass name, not BoatSpeedActivity.
        saveSetting("SETTING_LAST_ACTIVITY", this.getClass().getName());

        // Created anew on every onCreate and shut down in onPause.
        speechAnnouncer = new SpeechAnnouncer(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {

        // A long press on either position view opens the share dialog; the context menu itself is
        // still built by super.
        if (view != null && (view.equals(positionView) || view.equals(altPositionView))) {
            shareCurrentPosition();
        }
        super.onCreateContextMenu(menu, view, info);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu m) {
        // Failure of this call is logged, and the menu is inflated anyway.
        try {
            // setOptionalIconsVisible is a restricted API, hence the SuppressLint; it makes item
            // icons show in the overflow menu.
            if (m instanceof MenuBuilder) {
                ((MenuBuilder) m).setOptionalIconsVisible(true);
            }
        } catch (Exception e) {
            AppLog.logException("MenuBuilder not accessible", e);
        }
        // Inflation must come before updateActionBarMenu, which looks items up by id.
        getMenuInflater().inflate(R.menu.top_main_menu, m);
        // The superclass result is ignored; returning true always displays the menu.
        super.onCreateOptionsMenu(m);
        updateActionBarMenu(m);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed here fall through to super. Drawer selections arrive here as well.
        switch (item.getItemId()) {
            case R.id.menu_buy_version:
                // Opens the licence screen through the helper inherited from AppContext.
                purchaseHelper.buyFullVersion();
                return true;
            case R.id.menu_help:
                showHelp();
                return true;
            case R.id.menu_navigation:
                startActivityOfClass(NavigationActivity.class);
                return true;
            case R.id.menu_speed:
                startActivityOfClass(SpeedActivity.class);
                return true;
            case R.id.menu_tracking:
                startActivityOfClass(MapsActivity.class);
                return true;
            case R.id.menu_regatta:
                startActivityOfClass(RegattaActivity.class);
                return true;
            case R.id.menu_settings:
                SettingsDialog.showSettingsDialog(this);
                return true;
            case R.id.menu_lock_screen:
                lockScreen();
                return true;
            case R.id.menu_aalert:
                startActivityOfClass(AnchorAlertActivity.class);
                return true;
            case R.id.menu_kmh:
            case R.id.menu_ms:
            case R.id.menu_kph:
                // The chosen id is saved before the menus are rechecked, so the stored unit and
                // the check marks agree.
                saveSetting("SETTING_SPEED_UNIT", item.getItemId());
                onSpeedUnitChanged(item.getItemId());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Shut down before super. After a resume without a new onCreate, SpeechAnnouncer starts a
        // new engine on the first speak call and drops that text.
        speechAnnouncer.shutdown();
        super.onPause();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Start an activity of the given class.
     *
     * @param c the activity class.
     */
    public void startActivityOfClass(Class c) {
        // No flags are set, so each call puts a new instance on top of the back stack, even for a
        // screen that is already open.
        Intent intent = new Intent(this, c);
        startActivity(intent);
    }

    /**
     * @return the id of the default menu of an activity, defined in subclass implementation.
     */
    protected int getDefaultMenuId() {
        // The first disabled id marks the current activity, and its icon becomes the action bar
        // icon. With no disabled ids, menu_navigation is used.
        if (getDisabledMenuIds() != null && getDisabledMenuIds().length > 0) {
            // For example, a screen returning {R.id.menu_speed} gets the speed item's icon in its
            // action bar.
            return getDisabledMenuIds()[0];
        } else {
            return R.id.menu_navigation;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Called for both the drawer menu and the options menu, with whichever menu is passed in.
     */
    protected void updateActionBarMenu(Menu m) {
        MenuItem item = m.findItem(R.id.menu_buy_version);
        if (item != null) {
            // Hidden once WindSettings reports the full version.
            item.setVisible(isBuyVersionVisible());
        }

        // May be absent from the given menu; the action bar icon is then left unchanged.
        MenuItem defaultItem = m.findItem(getDefaultMenuId());

        if (defaultItem != null && getSupportActionBar() != null) {
            try {
                // The icon is copied and mutated so the tint does not change the drawable shared
                // with the menu item. It is red in night mode and white otherwise. Any exception,
                // such as an item without an icon, is logged and the icon is left as is.
                Drawable icon = defaultItem.getIcon().getConstantState().newDrawable().mutate();
                icon.setColorFilter(
                        SpeedTheme.isNightMode(this) ? Color.RED : Color.WHITE,
                        PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setIcon(icon);
            } catch (Exception ise) {
                AppLog.logException("Error setting support action bar icon", ise);
            }
        }

        // Disabled items are greyed to alpha 100 of 255 as well as disabled.
        for (int id : getDisabledMenuIds()) {
            MenuItem disabledItem = m.findItem(id);
            if (disabledItem != null) {
                disabledItem.setEnabled(false);
                // mutate keeps the alpha change on this drawable instead of its shared state.
                disabledItem.getIcon().mutate().setAlpha(100);
            }
        }

        // This updates both stored menus, not only m.
        updateSpeedUnitMenu(windSettings.getSpeedUnit());

        // The location format is stored as a menu item id, so it can be checked directly.
        MenuItem formatItem = m.findItem(windSettings.getLocationFormat());
        if (formatItem != null) {
            // A stored id that is not in this menu is simply skipped.
            formatItem.setChecked(true);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void lockScreen() {
        // getText keeps any styling of the string resource in the toast.
        Toast.makeText(this, getText(R.string.screen_locked), Toast.LENGTH_LONG).show();
        // The toast is shown first; the lock screen then starts on top of this screen.
        startActivityOfClass(LockScreenActivity.class);
    }

    /**
     * @return array of menu item ids which are not available in this activity
     */
    protected int[] getDisabledMenuIds() {
        // The default is none disabled; an empty array makes getDefaultMenuId fall back to
        // menu_navigation.
        return new int[]{};
    }
}
