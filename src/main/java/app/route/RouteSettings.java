/*
 * Reads and writes route-display and navigation options in the app's SharedPreferences, reached
 * through AppContext. Each getter reads its key afresh on every call and falls back to a fixed
 * default when the key is absent. The two save methods each write their group of keys in a single
 * editor and apply them together. The keys they write match the ones the getters read.
 */
package app.route;

import android.content.SharedPreferences;

import app.ui.Logger;

import app.AppContext;

public class RouteSettings {
	
	private AppContext context;
	
	public RouteSettings(AppContext context) {
		this.context = context;
	}
	
	public int getFontSize() {
		// Defaults when nothing has been saved are font size 40 and line size 20; large symbols,
		// heading-up, the distance option and all navigation displays default to true, and
		// autostart to false.
		return context.getAppPreferences().getInt("SETTING_ROUTE_FONT_SIZE", 40);
	}
	
	public int getLineSize() {
		return context.getAppPreferences().getInt("SETTING_ROUTE_LINE_SIZE", 20);
	}
	
	public boolean isLargeSymbols() {
		return context.getAppPreferences().getBoolean("SETTING_ROUTE_LARGE_SYMBOLS", true);
	}
	
	public boolean isAnyNavigationShown() {
		// Counts speed, heading, route and distance; the VMG flag is not consulted here.
		return isDisplayNavigationDistance() || isDisplayNavigationHeading() || isDisplayNavigationRoute() || isDisplayNavigationSpeed();
	}
	
	public boolean isAutostartTracking() {
		return context.getAppPreferences().getBoolean("SETTING_AUTOSTART_TRACKING", false);
	}
	
	public boolean isDistanceNextWaypoint() {
		// Written only by saveNavigationSettings, together with the display flags.
		return context.getAppPreferences().getBoolean("SETTING_DISTANCE_NEXT_WAYPOINT", true);
	}

	public boolean isDisplayNavigationDistance() {
		return context.getAppPreferences().getBoolean("SETTING_DISPLAY_NAVIGATION_DISTANCE", true);
	}

	public boolean isDisplayNavigationHeading() {
		return context.getAppPreferences().getBoolean("SETTING_DISPLAY_NAVIGATION_HEADING", true);
	}

	public boolean isDisplayNavigationRoute() {
		return context.getAppPreferences().getBoolean("SETTING_DISPLAY_NAVIGATION_ROUTE", true);
	}

	public boolean isDisplayNavigationSpeed() {
		return context.getAppPreferences().getBoolean("SETTING_DISPLAY_NAVIGATION_SPEED", true);
	}
	
	public boolean isDisplayNavigationVmg() {
		return context.getAppPreferences().getBoolean("SETTING_DISPLAY_NAVIGATION_VMG", true);
	}
	
	public boolean isRouteHeadingUp() {
		return context.getAppPreferences().getBoolean("SETTING_ROUTE_HEADING_UP", true);
	}

	public void saveRouteSettings(int fontSize, int lineSize, boolean setRouteHeadingUp, boolean autostart,
								  boolean largeSymbols) {
		// The debug line logs only font size, line size and heading-up, not autostart or large
		// symbols.
		new Logger(RouteSettings.class).logDebug(String.format("fontSize: %s, lineSize: %s, headingUp: %s", fontSize, lineSize, setRouteHeadingUp));
		SharedPreferences.Editor editor = context.getAppPreferences().edit();
		editor.putInt("SETTING_ROUTE_FONT_SIZE", fontSize);
		editor.putInt("SETTING_ROUTE_LINE_SIZE", lineSize);
		editor.putBoolean("SETTING_ROUTE_HEADING_UP", setRouteHeadingUp);
		editor.putBoolean("SETTING_AUTOSTART_TRACKING", autostart);
		editor.putBoolean("SETTING_ROUTE_LARGE_SYMBOLS", largeSymbols);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so the getters see the new values right away.
		editor.apply();
	}

	/**
	 * Touches only the navigation keys; route sizes, heading-up, autostart and large symbols keep
	 * their stored values.
	 */
	public void saveNavigationSettings(boolean displaySpeed, boolean displayVmg, boolean displayHeading, boolean displayRoute, boolean displayDistance, boolean distanceNextWaypoint) {
		SharedPreferences.Editor editor = context.getAppPreferences().edit();
		editor.putBoolean("SETTING_DISPLAY_NAVIGATION_SPEED", displaySpeed);
		editor.putBoolean("SETTING_DISPLAY_NAVIGATION_VMG", displayVmg);
		editor.putBoolean("SETTING_DISPLAY_NAVIGATION_HEADING", displayHeading);
		editor.putBoolean("SETTING_DISPLAY_NAVIGATION_ROUTE", displayRoute);
		editor.putBoolean("SETTING_DISPLAY_NAVIGATION_DISTANCE", displayDistance);
		editor.putBoolean("SETTING_DISTANCE_NEXT_WAYPOINT", distanceNextWaypoint);
		editor.apply();
	}
}
