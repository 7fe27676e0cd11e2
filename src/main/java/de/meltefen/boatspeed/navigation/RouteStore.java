/*
 * Defines the contract for storing and loading routes, a provider that hands out one shared
 * RouteDatabase and recreates it when its database has been closed, and Route, which holds a
 * route's id, name, distance and ordered waypoints.
 */
package de.meltefen.boatspeed.navigation;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public interface RouteStore {

  RouteStore.Route getRoute(int routeId);

  /**
   * Id 0 inserts a new route, and the same object comes back with its id set.
   */
  RouteStore.Route saveRoute(RouteStore.Route route);

  void deleteRoute(int routeId);

  List<RouteStore.Route> getAllRoutes();

  class RouteStoreProvider {

    /**
     * One static instance is shared by every caller of getInstance.
     */
    private static RouteDatabase instance;

    public static RouteStore getInstance(Context context) {
      // A new helper is created on first use and again whenever the current one reports its
      // database closed.
      if (instance == null || !instance.isDatabaseOpen()) {
        instance = new RouteDatabase(context);
      }
      return instance;
    }

  }

  class Route {

    /**
     * An id of 0 means the route has not been stored yet, and saveRoute then assigns one.
     */
    private int routeId;

    private List<GeoPoint> points;

    private String name;

    private double distance;

    public Route() {
    }

    public double getDistance() {
      return distance;
    }

    public String getName() {
      return name;
    }

    public List<GeoPoint> getPoints() {
      return points;
    }

    public int getId() {
      return routeId;
    }

    /**
     * A null point list counts as 0; routes listed by getAllRoutes come back without points.
     */
    public int getPointCount() {
      if (points == null) {
        return 0;
      } else {
        return points.size();
      }
    }

    public void setDistance(double distance) {
      this.distance = distance;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setPoints(List<GeoPoint> points) {
      this.points = points;
    }

    public void setId(int routeId) {
      this.routeId = routeId;
    }

    @Override
    public String toString() {
      return "#" + routeId + " " + name;
    }

    public void setModifiedDate(Date date) {
    }

  }

}
