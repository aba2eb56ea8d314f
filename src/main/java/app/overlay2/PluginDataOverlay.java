/*
 * Draws plugin-supplied waypoints on the map as icons or wind barbs and hands taps on them to a
 * dialog listener. setPluginDataList parses a JSON message and keeps one LayerState per "name" in
 * groups; its history is cleared and refilled by parseWaypoints, which also caches icon bitmaps by
 * file path. draw projects each layer's waypoints to cached pixel points, reprojecting them when
 * the layer's mode counter differs from the history size. onTapEvent projects points afresh and
 * dispatches the first clickable hit. setStartIndex changes zoom and zeroes every mode, so the
 * next draw reprojects all points.
 */
package app.overlay2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.track.Waypoint;
import app.track.WorkerThread;

import app.ui2.MapDialogHandler;

import app.log.BitmapCache;
import app.log.GeoPoint;
import app.log.Log2;

import app.files.FileUtils;

import app.paths.AppPaths;

import map.projection.MapProjection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PluginDataOverlay extends OverlayBase {
  /**
   * Maps a layer name from the JSON "name" field to its LayerState; a repeated name reuses the
   * entry.
   */
  public final HashMap groups;
  /**
   * Map rotation in whole degrees, subtracted from each marker's own rotation.
   */
  public int rotation;
  /**
   * Drawing and tap dispatch both need zoom strictly above this, so zoom 7 shows nothing and zoom
   * 8 does.
   */
  public final int minZoom = 7;

  public final int iconSize;
  public final MapDialogHandler listener;
  public final BitmapCache bitmapCache;
  public Bitmap defaultIcon;

  public int zoom;
  public boolean enabled;

  public final Paint paint = new Paint();

  /**
   * Reused as the projection target on each draw; a null result ends the draw.
   */
  public Point origin = null;
  /**
   * Reused between draws to hold the fresh projection of each layer's first waypoint.
   */
  public Point anchor = null;

  @Override
  public void setRotation(float r) {
    rotation = (int) r;
  }

  @Override
  public final void draw(final Canvas canvas, final View view) {
    if (!enabled)
      return;
    // Only map mode 0 shows plugin data.
    if (MapFragmentBase.getMapMode() != 0)
      return;

    HashMap plugins = groups;
    if (plugins == null) {
      return;
    }
    if (plugins.size() == 0) {
      return;
    }

    if (zoom <= minZoom)
      return;

    long btm1 = System.currentTimeMillis();

    MapFragmentBase map = AFTrack.mapFragment;
    MapProjection projection = map.getProjection();
    if (projection == null) {
      return;
    }
    if (projection.getMapHeight() == 0) {
      return;
    }
    Point screenSize2 = map.getScreenSize();
    // Returns only when both dimensions are zero; one zero dimension still draws.
    if ((screenSize2.x == 0) && (screenSize2.y == 0))
      return;

    GeoPoint loc = new GeoPoint(AFTrack.getMapSettings());
    this.origin = projection.geoToPointInto(loc, zoom, screenSize2, this.origin);

    if (this.origin == null) {
      return;
    }

    String label;

    for (LayerState layer : (Collection<LayerState>)plugins.values()) {
       if (layer.history.size() == 0)
         continue;

       int mode = layer.mode;
       ArrayList history = layer.history;

       // project all points again when the cached projection is incomplete
       if (mode != history.size()) {
         // mode counts projected points; after setPluginDataList it is 0, so with 5 waypoints this
         // loop projects all 5, leaves mode at 5 and makes the first point current. Any failure
         // aborts the whole draw, including the remaining layers.
         try {
           for (Waypoint point: (ArrayList<Waypoint>)history) {
                point.pixelPoint = projection.geoToPointInto(point.geoPoint, zoom, screenSize2, point.pixelPoint);
                if (layer.mode == 0) {
                  layer.current = point;
                }
                layer.mode++;
           }
         } catch(Exception e) {
           e.printStackTrace();
           return;
         }
       }

       // anchor = first point in history, delta = offset from the anchor to the cached position of the current item;
       // all points are moved by that offset
       anchor = projection.geoToPointInto(((Waypoint)history.get(0)).geoPoint, zoom, screenSize2, anchor);
       // Example: anchor (100,50) and current cached at (90,40) give delta (10,10), so every point
       // moves right and down by 10 pixels.
       Point delta = new Point(anchor.x - layer.current.pixelPoint.x, anchor.y - layer.current.pixelPoint.y);

       Rect bound = canvas.getClipBounds();
       try {
         for(Waypoint point: (ArrayList<Waypoint>)history) {
           // The offset changes the cached pixel point in place, so shifts build up across draws
           // rather than being recomputed from the geo position.
           point.pixelPoint.offset(delta.x, delta.y);
           Point ppos = point.pixelPoint;

           // without an icon only the wind barb is drawn
           String iconName = point.label;
           if (iconName == null) {
             // parseWaypoints stores "heading" in distance, "winddir" in bearing and "windspeed"
             // in sensorRange; -1 is the default when no wind speed was given.
             float driftAngle = (float) point.distance;
             double windDir = point.bearing;
             double windSpeed = point.sensorRange;
             canvas.save();
             // Rotation is the marker heading minus the map rotation; adding 360 degrees does not
             // change the result.
             canvas.rotate(driftAngle + 360.0f - this.rotation, ppos.x, ppos.y);
             if (windSpeed != -1.0D)
                 CompassOverlay.drawWindBarb(canvas, ppos.x, ppos.y, this.iconSize, (float)windDir, windSpeed, this.paint);

             canvas.restore();
             continue;
           } else
             label = point.label;

           // The icon name is the file path used as the cache key; a missing bitmap falls back to
           // defaultIcon inside drawIcon.
           drawIcon(canvas, (Bitmap)bitmapCache.getBitmap(label), ppos, (float)(point.distance), point.bearing, point.sensorRange);
         }
       } catch(Exception e) {
         // An exception skips the rest of this layer's points, but later layers are still drawn.
         e.printStackTrace();
       }
     }

    long btm2 = System.currentTimeMillis();
  }

  /**
   * Centres the bitmap on p and rotates it around p; for example, a 36x36 bitmap at (200,100) is
   * drawn from (182,82). The wind barb is drawn inside the same rotation.
   */
  public final void drawIcon(final Canvas canvas, Bitmap bitmap, final Point p, final float direction, double windDir, double windSpeed) {
    if (bitmap == null)
      bitmap = defaultIcon;

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int x = p.x - width / 2;
    int y = p.y - height / 2;

    canvas.save();
    canvas.rotate(direction + 360.0f - rotation, p.x, p.y);
    canvas.drawBitmap(bitmap, x, y, this.paint);
    // wind drawing
    if (windSpeed != -1.0)
      CompassOverlay.drawWindBarb(canvas, p.x, p.y, this.iconSize, (float)windDir , windSpeed, paint);
    canvas.restore();
  }

  @Override
  public final void release() {
  }

  @Override
  public final boolean onTapEvent(MotionEvent event, final MapFragmentBase map) {
    String trackName = AFTrack.currentTrackName;
    if (MapFragmentBase.locked)
      return false;

    if (!enabled)
      return false;

    HashMap plugins = groups;
    if (plugins == null) {
      return false;
    }
    if (plugins.size() == 0) { // no data
      return false;
    }

    MapProjection projection = map.getProjection();
    if (projection == null) {
      return false;
    }

    int tapX = (int) event.getX();
    int tapY = (int) event.getY();
    boolean found = false;
    Rect rect = new Rect();
    Point screenSize2 = map.getScreenSize();
    for (LayerState layer : (Collection<LayerState>)plugins.values()) {
         ArrayList history = layer.history;

         for (int i = 0; i < history.size(); i++) {
              Waypoint point = ((Waypoint)history.get(i));
              Point p = projection.geoToPointInto(point.geoPoint, zoom, screenSize2, null);
              int x = p.x - 20;
              int y = p.y - 20;
              rect.set(x, y, x + 40, y + 40);
              if (rect.contains(tapX, tapY)) {
                boolean res = false;
                if (point.visible && zoom > minZoom && listener != null) {
                  listener.dispatch(0, point);
                  res = true;
                }

                // found only turns true when a point was dispatched, so the loops stop at the
                // first dispatch.
                if ((found |= res))
                  break;
              }
        }
        if (found)
          break;
    }

    return found;
  }

  @Override
  public final void setStartIndex(int startIndex) {
    zoom = startIndex;
    for (LayerState layer: (Collection<LayerState>)groups.values()) {
        layer.mode = 0;
    }
  }

  /**
   * Requires a "wpt" array whose entries each have "name" and "coordinates"; a missing one throws
   * partway, leaving the earlier waypoints already in list.
   */
  public final void parseWaypoints(String input, ArrayList list) throws JSONException {
      JSONObject jsonobj = new JSONObject(input);
      JSONArray waypoints = jsonobj.getJSONArray("wpt");
      for (int i = 0; i < waypoints.length(); i++) {
           JSONObject wobj = waypoints.getJSONObject(i);
           Waypoint waypoint = new Waypoint();
           waypoint.timestamp = 0;
           waypoint.name = wobj.getString("name");
           waypoint.description = wobj.optString("desc", "---");
           waypoint.label = wobj.optString("icon", null);
           waypoint.visible = wobj.optBoolean("clickable", true);

           // Fields are reused: heading goes into distance, wind direction into bearing, wind
           // speed into sensorRange.
           waypoint.distance = wobj.optDouble("heading", 0.0);
           waypoint.speed = wobj.optDouble("speed", 0.0);
           waypoint.bearing = wobj.optDouble("winddir", 0.0);
           waypoint.sensorRange = wobj.optDouble("windspeed", -1.0);

          JSONArray coords = wobj.getJSONArray("coordinates");
          // Coordinates are read in the order latitude, longitude, altitude, each defaulting to 0.
          waypoint.setLatitude(coords.optDouble(0, 0));
          waypoint.setLongitude(coords.optDouble(1, 0));
          waypoint.altitude = coords.optDouble(2, 0);
          waypoint.altitude = coords.optDouble(2, 0);

          if (waypoint.label != null) {
            BitmapCache buffer = bitmapCache;
            // Each icon path is decoded once; a failed decode is not cached, so it is tried again
            // on the next parse.
            if (!buffer.containsKey(waypoint.label)) {
                Bitmap iconBitmap = BitmapFactory.decodeFile(waypoint.label);
                if (iconBitmap != null)
                   buffer.putBitmap(waypoint.label, iconBitmap);
            }
          }

          list.add(waypoint);
      }
  }

  @Override
  public void getPrefs() {
    zoom = FileUtils.getIntPref(AFTrack.getAppContext());
    enabled = FileUtils.getBoolPref(AFTrack.getAppContext());
  }

  public PluginDataOverlay(FragmentActivity activity, MapDialogHandler listener) {
    super(activity);
    this.listener = listener;
    // initialize layer collection
    groups = new HashMap();

    // This stroke paint is shared by icon bitmaps and wind barbs.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setColor(Color.BLACK);
    paint.setStrokeWidth(3.0f);

    Paint textPaint = new Paint();
    textPaint.setColor(Color.BLACK);
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(18.0f);

    getPrefs();
    WorkerThread worker = new WorkerThread(11, this, activity);
    worker.start();
    bitmapCache = new BitmapCache();

    // 36 density-independent pixels converted to pixels; a density of 2 gives 72.
    iconSize = (int) (36 * Resources.getSystem().getDisplayMetrics().density);
  }

  public void setPluginDataList(String input)
  {
    ArrayList list;
    LayerState layer;
    String clazz;
    String name;
    boolean hasWp;
    try {
      JSONObject obj = new JSONObject(input);
      clazz = obj.optString("class", null);
      if (clazz != null && clazz.equals("openuv"))
        return;

      name  = obj.getString("name");
      hasWp = obj.has("wpt");
      boolean hasArea = obj.has("area");
      boolean hasPath = obj.has("path");
    } catch(JSONException e) {
      Log2.i("PluginDataOverlay", "data: "+input);
      return;
    }

    HashMap hash = this.groups;
    if (hash.get(name) == null)
       hash.put(name, new LayerState());

    layer = (LayerState)hash.get(name);
    // Resetting mode and current makes the next draw reproject the new history and choose its
    // first point as current.
    layer.mode = 0;
    layer.current = null;

    list = layer.history;
    // The old points are dropped before parsing, so a parse error leaves only the waypoints read
    // before it.
    list.clear();

    if (hasWp) {
      try {
        parseWaypoints(input, list);
      } catch(JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
