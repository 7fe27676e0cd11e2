/*
 * Stores routes in SQLite across two tables: one route row holding name, save time and distance,
 * and one point row per waypoint, keyed by route id and position. getRoute reads the route row and
 * then its points in position order. saveRoute inserts or updates the route row and replaces all
 * of its points. deleteRoute removes both kinds of row, and getAllRoutes lists route rows without
 * their points. The four route operations each run in their own transaction and log exceptions
 * instead of throwing them.
 */
package de.meltefen.boatspeed.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class RouteDatabase extends SQLiteOpenHelper implements RouteStore {

  private final Logger log = new Logger(RouteDatabase.class);

  public RouteDatabase(Context context) {
    // The helper opens the file Routing.db at schema version 1, and onCreate only runs when that
    // file has no schema yet.
    super(context, "Routing.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    log.logInfo("Creating new Version: 1");
    try {
      // routeId is an integer primary key, so SQLite assigns it when saveRoute inserts a row
      // without one.
      db.execSQL("create table route (routeId integer primary key, name text, modifiedDate timestamp, distance double default 0.0 );");
      // The key (routeId, pos) allows one point per position in each route, and pos is the only
      // thing that keeps the waypoint order.
      db.execSQL("create table point (routeId int, pos int, lat double, lng double, PRIMARY KEY (routeId, pos), FOREIGN KEY(routeId) REFERENCES route(routeId));");
    } catch (Exception e) {
      log.logException("Error creating db version 1", e);
      throw e;
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  protected void finalize() throws Throwable {
    this.getReadableDatabase().close();
    super.finalize();
  }

  /**
   * Returns null when no route row matches. If a later step throws, the error is logged and the
   * route is returned with whatever fields were already set.
   */
  public Route getRoute(int routeId) {
    RouteStore.Route route = new RouteStore.Route();
    SQLiteDatabase db = getReadableDatabase();
    try {
      route.setId(routeId);
      db.beginTransaction();
      String[] selectionArgs = idArgs(routeId);
      Cursor cursor = db.query("route", null, "routeId=?", selectionArgs, null, null, null);
      if (cursor != null && cursor.moveToNext()) {
        route.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
        route.setName(cursor.getString(cursor.getColumnIndex("name")));
        // saveRoute stores modifiedDate as epoch milliseconds, so it is read back with getLong.
        route.setModifiedDate(new Date(cursor.getLong(cursor.getColumnIndex("modifiedDate"))));
        cursor.close();
        // Sorting on "pos asc" restores the order saveRoute wrote, with index 0 first.
        Cursor pointCursor = db.query("point", null, "routeId=?", selectionArgs, null, null, "pos asc");
        if (pointCursor != null) {
          int latIndex = pointCursor.getColumnIndex("lat");
          int lngIndex = pointCursor.getColumnIndex("lng");
          List<GeoPoint> points = new ArrayList<>();
          // The list is attached before it is filled, so a route with no stored points gets an
          // empty list rather than null.
          route.setPoints(points);
          while (pointCursor.moveToNext()) {
            double lat = pointCursor.getDouble(latIndex);
            double lng = pointCursor.getDouble(lngIndex);
            points.add(new GeoPoint(lat, lng));
          }
          pointCursor.close();
        }
      } else {
        route = null;
        cursor.close();
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      log.logException("Error getting routeId " + routeId, e);
    } finally {
      db.endTransaction();
    }
    return route;
  }

  public RouteStore.Route saveRoute(RouteStore.Route route) {
    int insertId = route.getId();
    ContentValues cv = new ContentValues();
    // An id of 0 marks a new route, and leaving routeId out lets SQLite pick one; for an empty
    // table the first insert returns 1.
    if (insertId != 0) {
      cv.put("routeId", insertId);
    }
    cv.put("name", route.getName());
    cv.put("modifiedDate", System.currentTimeMillis());
    cv.put("distance", route.getDistance());
    SQLiteDatabase db = getWritableDatabase();
    try {
      db.beginTransaction();
      if (insertId == 0) {
        // insert returns the new rowid, which for an integer primary key is the routeId itself.
        insertId = (int) db.insert("route", null, cv);
      } else {
        db.update("route", cv, "routeId=?", idArgs(insertId));
      }
      // A null point list leaves the stored points untouched. Any other list, even an empty one,
      // replaces them all; three points are written as pos 0, 1 and 2.
      if (route.getPoints() != null) {
        db.delete("point", "routeId=?", idArgs(insertId));
        for (int i = 0; i < route.getPoints().size(); i++) {
          GeoPoint point = route.getPoints().get(i);
          cv = new ContentValues();
          cv.put("routeId", insertId);
          cv.put("pos", i);
          cv.put("lat", point.getLatitude());
          cv.put("lng", point.getLongitude());
          db.insert("point", null, cv);
        }
      }
      db.setTransactionSuccessful();
      // A new route gets its id only once it is stored.
      route.setId(insertId);
    } catch (Exception e) {
      log.logException("Error storing route " + route, e);
    } finally {
      db.endTransaction();
    }
    return route;
  }

  /**
   * Selection arguments must be strings, so route 42 becomes {"42"}.
   */
  private String[] idArgs(int routeId) {
    return new String[]{String.valueOf(routeId)};
  }

  /**
   * RouteStoreProvider calls this to decide whether the shared instance can still be reused.
   */
  boolean isDatabaseOpen() {
    final SQLiteDatabase db = this.getReadableDatabase();
    return db.isOpen();
  }

  public void deleteRoute(int routeId) {
    SQLiteDatabase db = this.getReadableDatabase();
    try {
      String[] selectionArgs = idArgs(routeId);
      db.beginTransaction();
      // The route row and its points are removed inside one transaction, so they are deleted
      // together.
      db.delete("route", "routeId=?", selectionArgs);
      db.delete("point", "routeId=?", selectionArgs);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      log.logException("Error deleting routeId " + routeId, e);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Only route rows are read, so each returned Route has null points and a point count of 0. Rows
   * are sorted most recently saved first, and an empty table or an error gives an empty list.
   */
  public List<Route> getAllRoutes() {
    List<RouteStore.Route> routes = new LinkedList<>();
    SQLiteDatabase db = this.getReadableDatabase();
    try {
      db.beginTransaction();
      Cursor cursor = db.query("route", null, null, null, null, null, "modifiedDate desc");
      if (cursor != null) {
        RouteStore.Route route;
        int routeIdIndex = cursor.getColumnIndex("routeId");
        int dateIndex = cursor.getColumnIndex("modifiedDate");
        int nameIndex = cursor.getColumnIndex("name");
        int distanceIndex = cursor.getColumnIndex("distance");
        while (cursor.moveToNext()) {
          route = new RouteStore.Route();
          route.setDistance(cursor.getDouble(distanceIndex));
          route.setId(cursor.getInt(routeIdIndex));
          route.setName(cursor.getString(nameIndex));
          route.setModifiedDate(new Date(cursor.getLong(dateIndex)));
          routes.add(route);
        }

        cursor.close();
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      log.logException("Error getting routes", e);
    } finally {
      db.endTransaction();
    }
    return routes;
  }


}
