/*
 * Builds the AlertDialogs that drive route handling in NavigationActivity and passes the user's
 * choices to activity.routeController. The route chooser and the delete chooser open each other,
 * and confirmDelete can return to the delete chooser. The action menu hides entries according to
 * the controller's mode and dispatches the tapped entry by id in onRouteActionChosen. Coordinate
 * entry reopens itself when parsing fails. Stored routes are read through RouteStoreProvider each
 * time a list is shown.
 */
package de.meltefen.boatspeed.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.meltefen.boatspeed.R;

import app.route.CoordinateParser;
import app.route.RouteSettings;
import app.ui.OptionList;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class RouteDialogs {

  public static void showRouteChooser(final NavigationActivity activity) {
    // Names appear in the order getAllRoutes returns them, and the tapped position pos indexes
    // that same list.
    final List<RouteStore.Route> routes = RouteStore.RouteStoreProvider.getInstance(activity).getAllRoutes();
    // A null list is shown as an empty chooser.
    String[] routeNames = new String[(routes == null) ? 0 : routes.size()];
    if (routes != null) {
      for (int i = 0; i < routeNames.length; i++) {
        routeNames[i] = routes.get(i).getName();
      }
    }
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setIcon(R.drawable.outline_explore_white_24dp)
        .setTitle(R.string.route_choose_route)
        .setItems(routeNames, (d, pos) -> {
          activity.routeController.setRouteAndMode(routes.get(pos).getId(), RouteController.RouteMode.GO);
          d.dismiss();
        })
        .setPositiveButton(R.string.route_new_route, (d, which) -> {
          // Id 0 with EDIT starts a new route that has not been stored yet. The "none" button
          // below uses id 0 with NONE to clear the route.
          activity.routeController.setRouteAndMode(0, RouteController.RouteMode.EDIT);
          d.dismiss();
        })
        .setNeutralButton(R.string.none, (d, which) -> {
          activity.routeController.setRouteAndMode(0, RouteController.RouteMode.NONE);
          d.dismiss();
        })
        .setNegativeButton(R.string.delete, (d, which) -> {
          d.dismiss();
          showDeleteChooser(activity);
        })
        .show();
    // Delete is disabled when there are no routes to delete. The button is only looked up after
    // show(), because AlertDialog creates its buttons when the dialog is shown.
    if (routeNames.length == 0) {
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }
  }

  /**
   * reopenChooser is true when this is called from the delete chooser, so the user returns to that
   * list after either answer. The action menu passes false.
   */
  public static void confirmDelete(NavigationActivity activity, final RouteStore.Route route, final boolean reopenChooser) {
    final String cantBeUndone = activity.getText(R.string.route_delete_route) + " " + activity.getText(R.string.cant_be_undone);
    new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(route.getName())
        .setMessage(cantBeUndone)
        .setCancelable(true)
        .setNegativeButton(R.string.cancel, (dialog, which) -> {
          if (reopenChooser) {
            showDeleteChooser(activity);
          }
        })
        .setPositiveButton(R.string.delete, (dialog, which) -> {
          activity.routeController.deleteRoute(route.getId());
          if (reopenChooser) {
            showDeleteChooser(activity);
          }
        })
        .show();
  }

  /**
   * Entries are removed by id, so a visible position no longer equals an id once anything is
   * removed. NONE keeps ids 0, 1 and 5. GO drops id 6 and EDIT drops id 5. Ids 5 and 6 both toggle
   * edit mode, so each mode shows exactly one toggle entry.
   */
  public static void showRouteActions(NavigationActivity activity, RouteController routeController, GeoPoint clickPosition) {
    String[] actions = activity.getResources().getStringArray(R.array.route_actions);
    OptionList actionClause = new OptionList(actions);
    switch (routeController.getMode()) {
      case NONE:
        actionClause.removeById(2);
        actionClause.removeById(3);
        actionClause.removeById(4);
        actionClause.removeById(6);
        break;
      case GO:
        actionClause.removeById(6);
        break;
      case EDIT:
        actionClause.removeById(5);
        break;
    }
    new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_menu_manage)
        .setItems(actionClause.getNames(), (d, pos) -> onRouteActionChosen(actionClause, activity, clickPosition, routeController, d, pos))
        .setCancelable(true)
        .show();
  }

  /**
   * On OK the edited text is written into the given view before the controller saves the route.
   * Cancel leaves the view unchanged.
   */
  public static void editRouteName(NavigationActivity activity, final TextView routeName) {
    final EditText inputView = new EditText(activity);
    inputView.setText(routeName.getText());
    // The dimension is in pixels and is truncated to int for the padding.
    int space = (int) activity.getResources().getDimension(R.dimen.dialog_layout_space);
    inputView.setPadding(space, space, space, space);

    new AlertDialog.Builder(activity)
        .setIcon(R.drawable.outline_edit_white_24dp)
        .setTitle(R.string.route_edit_title)
        .setView(inputView)
        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
          routeName.setText(inputView.getText().toString());
          activity.routeController.saveRoute();
        })
        .setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
          // Nothing
        })
        .show();
  }

  /**
   * defaultInput pre-fills the field, and null leaves it empty.
   */
  public static void enterCoordinates(final NavigationActivity activity, String defaultInput) {
    final EditText inputView = new EditText(activity);
    if (defaultInput != null) {
      inputView.setText(defaultInput);
    }
    int space = (int) activity.getResources().getDimension(R.dimen.dialog_layout_space);
    inputView.setPadding(space, space, space, space);

    new AlertDialog.Builder(activity)
        .setIcon(R.drawable.outline_edit_white_24dp)
        .setTitle(activity.getText(R.string.enter_coordinates))
        .setView(inputView)
        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
          GeoPoint parsed = CoordinateParser.parse(inputView.getText().toString());
          // When the text cannot be parsed, a toast is shown and the dialog reopens filled with
          // the rejected text so the user can correct it.
          if (parsed == null) {
            Toast.makeText(activity, activity.getText(R.string.route_not_parseable), Toast.LENGTH_LONG).show();
            enterCoordinates(activity, inputView.getText().toString());
          } else {
            // The waypoint is added first, then the route is refreshed.
            activity.routeController.addWaypoint(parsed);
            activity.routeController.refreshRoute();
          }
        })
        .setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
          // Nothing
        })
        .show();
  }

  private static void onRouteActionChosen(final OptionList actionClause, final NavigationActivity activity, final GeoPoint clickPosition, final RouteController routeController, DialogInterface d, int pos) {
    int actionId = actionClause.getIdAt(pos);
    switch (actionId) {
      case 0:
        GeoPoint myLoc = null;
        CustomMap mapView = activity.getMapView();
        if (mapView != null) {
          myLoc = mapView.getMyLocation();
        }
        // The clicked map position is shared when there is one, otherwise the controller's start
        // position. myLoc stays null when there is no map view.
        activity.shareLocation(clickPosition == null ? routeController.getStartPosition() : clickPosition, myLoc);
        break;
      case 1:
        enterCoordinates(activity, null);
        break;
      case 2:
        showRouteChooser(activity);
        break;
      case 3:
        routeController.reverseRoute();
        break;
      case 4:
        // The current route is loaded from the store so the confirmation can show its name.
        RouteStore.Route route = RouteStore.RouteStoreProvider.getInstance(activity).getRoute(routeController.getRouteId());
        confirmDelete(activity, route, false);
        break;
      case 5:
        routeController.toggleEditMode();
        break;
      case 6:
        routeController.toggleEditMode();
        break;
    }
  }

  public static void showRouteSettings(final NavigationActivity activity) {
    final RouteSettings settings = activity.routeController.settings;
    LayoutInflater inflater = activity.getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_route_settings, null);
    final SeekBar fontSize = dialogView.findViewById(R.id.route_config_font_size);
    // The seek bars hold tenths of the stored sizes. A font size of 140 shows as progress 14, and
    // progress 14 is saved back as 140; a stored 145 also shows as 14 and is saved as 140 after
    // OK.
    fontSize.setProgress(settings.getFontSize() / 10);
    final SeekBar lineSize = dialogView.findViewById(R.id.route_config_line_size);
    lineSize.setProgress(settings.getLineSize() / 10);
    final SwitchMaterial routeHeadingUp = dialogView.findViewById(R.id.route_config_heading_up);
    routeHeadingUp.setChecked(settings.isRouteHeadingUp());
    final SwitchMaterial largeSymbols = dialogView.findViewById(R.id.route_config_large_symbols);
    largeSymbols.setChecked(settings.isLargeSymbols());
    final SwitchMaterial autostartTracking = dialogView.findViewById(R.id.route_start_tracking);
    autostartTracking.setChecked(settings.isAutostartTracking());

    final SwitchMaterial displayNavigationSpeed = dialogView.findViewById(R.id.route_display_speed);
    displayNavigationSpeed.setChecked(settings.isDisplayNavigationSpeed());
    final SwitchMaterial displayNavigationVmg = dialogView.findViewById(R.id.route_display_vmg);
    displayNavigationVmg.setChecked(settings.isDisplayNavigationVmg());
    final SwitchMaterial displayNavigationHeading = dialogView.findViewById(R.id.route_display_heading);
    displayNavigationHeading.setChecked(settings.isDisplayNavigationHeading());
    final SwitchMaterial displayNavigationRoute = dialogView.findViewById(R.id.route_display_routing_heading);
    displayNavigationRoute.setChecked(settings.isDisplayNavigationRoute());
    final SwitchMaterial displayNavigationDistance = dialogView.findViewById(R.id.route_display_routing_distance);
    displayNavigationDistance.setChecked(settings.isDisplayNavigationDistance());
    final SwitchMaterial displayNextWaypointDistance = dialogView.findViewById(R.id.route_display_waypoint_distance);
    displayNextWaypointDistance.setChecked(settings.isDistanceNextWaypoint());

    new AlertDialog.Builder(activity)
        .setIcon(R.drawable.ic_ship_wheel_white_24dp)
        .setTitle(R.string.route_settings)
        .setView(dialogView)
        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
          settings.saveRouteSettings(fontSize.getProgress() * 10, lineSize.getProgress() * 10, routeHeadingUp.isChecked(), autostartTracking.isChecked(), largeSymbols.isChecked());
          activity.restartActivity();
          settings.saveNavigationSettings(displayNavigationSpeed.isChecked(), displayNavigationVmg.isChecked(), displayNavigationHeading.isChecked(), displayNavigationRoute.isChecked(), displayNavigationDistance.isChecked(), displayNextWaypointDistance.isChecked());
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Tapping a name opens confirmDelete with reopenChooser true, which brings this list back
   * freshly read from the store. Done goes back to the route chooser.
   */
  private static void showDeleteChooser(final NavigationActivity activity) {
    final List<RouteStore.Route> routes = RouteStore.RouteStoreProvider.getInstance(activity).getAllRoutes();
    String[] routeNames = new String[(routes == null) ? 0 : routes.size()];
    if (routes != null) {
      for (int i = 0; i < routeNames.length; i++) {
        routeNames[i] = routes.get(i).getName();
      }
    }
    new AlertDialog.Builder(activity)
        .setIcon(R.drawable.outline_explore_white_24dp)
        .setTitle(R.string.route_delete)
        .setItems(routeNames, (d, pos) -> {
          d.dismiss();
          confirmDelete(activity, routes.get(pos), true);
        })
        .setPositiveButton(R.string.done, (d, which) -> {
          d.cancel();
          showRouteChooser(activity);
        })
        .show();
  }
}
