/*
 * Lets the user pick a rectangular map area to download, and draws the map areas listed in plugin
 * JSON. setPluginDataList fills mapEntries through parseMapList. Every draw re-projects each entry
 * and both selection corners from geographic to screen points, so they follow the map as it pans
 * or zooms. handleTouch drags a corner handle and writes its new position back into the matching
 * geo corner. getDownload shows a progress dialog, starts a periodic task once and runs a
 * TileDownloadTask on this overlay. topHandle and bottomHandle stay null until the first draw, so
 * touch handling relies on drawOverlay having run.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import app.tile.UploadQueue;
import app.ui.ClickListener;
import app.ui.DialogActionListener;
import app.ui.MapPluginConnection;
import app.ui.PeriodicTask;
import app.ui.TaskRunnable;
import app.ui2.OrientationLockProgressDialog;
import app.log.GeoPoint;
import app.log.Log2;
import map.projection.MapProjection;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadSelectionOverlay extends OverlayBase {
   /**
    * Half of the projection's map width, set on each draw while firstDraw is true. toLocalPoint
    * uses it as the map-space centre.
    */
   public int centerX;
   /**
    * Tile zoom read on every draw and passed to each geoToPointInto call.
    */
   public int zoom;
   /**
    * Map areas from the plugin data. setPluginDataList clears and refills the list, and every draw
    * re-projects and outlines its entries.
    */
   public final ArrayList<TileRequest> mapEntries;
   public MapProjection projection;
   public boolean downloading;
   /**
    * True from a down event inside a handle until the next up event.
    */
   public boolean dragging;
   /**
    * 0 means the top-left handle and 1 the bottom-right one. It is only read while dragging is
    * true.
    */
   public int draggedHandle;
   public int centerY;
   /**
    * halfWidth and halfHeight are half the overlay view's size in pixels, captured on first-draw
    * frames for toLocalPoint.
    */
   public int halfWidth;
   public int halfHeight;
   /**
    * downloadCount, tileCount and tileFailCount are all zeroed at the start of each getDownload.
    */
   public int downloadCount;
   /**
    * Touch radius of a handle in pixels. The constructor sets it to 30 dp, and the handle dots are
    * drawn at a third of it.
    */
   public int handleRadius;
   /**
    * Projection density, refreshed on every draw. toLocalPoint divides screen coordinates by it.
    */
   public double scale;
   /**
    * Screen positions of the two corners. They are handed back to geoToPointInto as target points
    * each draw, and stay null until the first draw.
    */
   public Point topHandle;
   public Point bottomHandle;
   /**
    * The geographic corners are the lasting state of the selection. The screen handles are rebuilt
    * from them on every draw.
    */
   public GeoPoint topLeftGeo;
   public GeoPoint bottomRightGeo;
   public UploadQueue listener;
   public final MapFragmentBase mainMapFragment;
   /**
    * Created on the first draw, then reset from the two handles on every frame.
    */
   public RectF selectionRect;
   /**
    * redPaint draws the selection and its handle dots. blackPaint outlines every map entry.
    */
   public final Paint redPaint;
   public final Paint blackPaint;
   /**
    * Fill paint used only under entries marked downloaded.
    */
   public final Paint shadePaint;
   /**
    * Stays 0 until the first getDownload. The periodic task is scheduled only while it is 0, so at
    * most once per overlay.
    */
   public long lastTimerTime;
   /**
    * Stays true until a handle is first grabbed. While it is true, each draw re-centres the
    * selection on the map.
    */
   public boolean firstDraw;
   public final Context context;
   /**
    * Created by getDownload. dismissLoadingDialog acts only when it is non-null.
    */
   public OrientationLockProgressDialog loadingDialog;
   public int tileFailCount;
   /**
    * This is the fragment passed in. mainMapFragment is AFTrack.mapFragment read at construction,
    * and drawing and refresh go through that one.
    */
   public final MapFragmentBase mapFragment;
   /**
    * Host group that receives controlView and is kept screen-on by getDownload.
    */
   public final ViewGroup container;
   public final View controlView;
   /**
    * State string read from AFTrack.gpsConnection in setPluginDataList, only when a connection
    * exists.
    */
   public String pluginData;
   public int tileCount;

   public DownloadSelectionOverlay(Activity activity, MapFragmentBase fragment, ViewGroup group) {
      super(activity);
      this.handleRadius = 30;
      this.topHandle = null;
      this.bottomHandle = null;
      this.lastTimerTime = 0L;
      this.firstDraw = true;
      this.context = activity;
      this.mapFragment = fragment;
      this.container = group;
      this.mapEntries = new ArrayList<>();
      this.redPaint = new Paint();
      this.redPaint.setColor(Color.RED);
      this.redPaint.setAntiAlias(true);
      // blackPaint begins as a width-3 stroke copy of redPaint and is then recoloured. shadePaint
      // is copied from it and switched to FILL.
      this.blackPaint = StringUtils.copyPaint(this.redPaint, Paint.Style.STROKE, 3.0F);
      this.blackPaint.setColor(Color.BLACK);
      this.blackPaint.setAntiAlias(true);
      this.shadePaint = StringUtils.copyPaint(this.blackPaint, Paint.Style.STROKE, 2.0F);
      this.shadePaint.setColor(855638016);
      this.shadePaint.setAntiAlias(true);
      this.shadePaint.setStyle(Paint.Style.FILL);
      this.shadePaint.setStrokeWidth(2.0F);
      this.mainMapFragment = AFTrack.mapFragment;
      LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent, so its layout params come from addView below.
      this.controlView = inflater.inflate(R.layout.add_mapdownload_buttons, (ViewGroup)null);
      this.controlView.setVisibility(View.INVISIBLE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, 0, 0, 0);
      // The buttons sit at the right edge of group. The add and close buttons get ClickListener
      // codes 14 and 15, while the delete button and the add label are hidden.
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      ((ImageView)this.controlView.findViewById(R.id.adddownload)).setOnClickListener(new ClickListener(14, this, activity));
      ((ImageView)this.controlView.findViewById(R.id.deletedownload)).setVisibility(View.GONE);
      ((ImageView)this.controlView.findViewById(R.id.closedownload)).setOnClickListener(new ClickListener(15, this, fragment));
      ((TextView)this.controlView.findViewById(R.id.add_label)).setVisibility(View.INVISIBLE);
      group.addView(this.controlView, params);
      this.controlView.setVisibility(View.VISIBLE);
      // Converts 30 dp to pixels, truncating; for example, density 3.0 gives 90.
      this.handleRadius = (int)(30.0F * Resources.getSystem().getDisplayMetrics().density);
   }

   /**
    * Any requested value only hides controlView. super is not called, so the overlay's own
    * visibility is left as it is.
    */
   @Override
   public void setVisibility(int visibility) {
      this.controlView.setVisibility(View.INVISIBLE);
   }

   /**
    * Appends one TileRequest per element of the "maps" array. name, url, downloaded and
    * coordinates are required: a missing one throws a JSONException, and entries added before it
    * stay in list. maxzoom and minzoom default to 20 and 2, and missing coordinate items default
    * to 0.
    */
   public static void parseMapList(String data, ArrayList list) throws JSONException {
      JSONObject root = new JSONObject(data);
      JSONArray maps = root.getJSONArray("maps");
      int index = 0;

      for(int count = maps.length(); index < count; ++index) {
         JSONObject map = maps.getJSONObject(index);
         TileRequest entry;
         (entry = new TileRequest()).chartId = map.getString("name");
         entry.path = map.getString("url");
         entry.downloaded = map.getBoolean("downloaded");
         entry.maxZoom = map.optInt("maxzoom", 20);
         entry.minZoom = map.optInt("minzoom", 2);
         JSONArray coordinates = map.getJSONArray("coordinates");
         // bounds swaps each pair of coordinates while the corners keep the pairs in order. For
         // example, [10, 20, 30, 40] gives bounds (20, 10, 40, 30), nwCorner (10, 20) and seCorner
         // (30, 40).
         entry.bounds.set((float)coordinates.optDouble(1, 0.0), (float)coordinates.optDouble(0, 0.0), (float)coordinates.optDouble(3, 0.0), (float)coordinates.optDouble(2, 0.0));
         double first = coordinates.optDouble(1, 0.0);
         double second = coordinates.optDouble(3, 0.0);
         entry.nwCorner = new GeoPoint(coordinates.optDouble(0, 0.0), first);
         entry.seCorner = new GeoPoint(coordinates.optDouble(2, 0.0), second);
         list.add(entry);
      }

      list.size();
   }

   /**
    * Called on every draw. It refreshes projection, zoom and scale, re-projects all entries and
    * both selection corners, then paints the entries first and the selection on top.
    */
   @Override
   public final void drawOverlay(Canvas canvas, View view) {
      float density = Resources.getSystem().getDisplayMetrics().density;
      MapProjection current = this.projection;
      this.mainMapFragment.getClass();
      MapProjection latest = MapFragmentBase.getProjection();
      // The cached projection is swapped whenever MapFragmentBase returns a different instance.
      if(current != latest) {
         this.projection = MapFragmentBase.getProjection();
      }

      this.zoom = MapFragmentBase.getTileZoom();
      this.scale = this.projection.getDensity();
      Point screenSize = this.mainMapFragment.getScreenSize();
      // Until a handle is grabbed, the selection is reset to a box around the map centre, 4 ×
      // handleRadius wide and 2 × handleRadius tall in map coordinates; for example, 360 by 180 at
      // radius 90.
      if(this.firstDraw) {
         new Location("top");
         new Location("bot");
         this.centerX = MapFragmentBase.getProjection().getMapWidth() / 2;
         this.centerY = MapFragmentBase.getProjection().getMapHeight() / 2;
         this.halfWidth = view.getWidth() / 2;
         this.halfHeight = view.getHeight() / 2;
         MapProjection projection = this.projection;
         int x = this.centerX;
         int doubleRadius = this.handleRadius * 2;
         this.topLeftGeo = projection.screenToGeo(x - doubleRadius, this.centerY - this.handleRadius);
         this.bottomRightGeo = this.projection.screenToGeo(this.centerX + doubleRadius, this.centerY + this.handleRadius);
      }

      if(this.mapEntries.size() > 0 && this.mapEntries.size() > 0) {
         Iterator iterator = this.mapEntries.iterator();

         while(iterator.hasNext()) {
            TileRequest entry = (TileRequest)iterator.next();
            // Each entry's existing points are passed to geoToPointInto and its results stored
            // back. screenBounds is then rebuilt from them.
            entry.topLeft = this.projection.geoToPointInto(entry.nwCorner, this.zoom, screenSize, entry.topLeft);
            Point bottomRight = this.projection.geoToPointInto(entry.seCorner, this.zoom, screenSize, entry.bottomRight);
            entry.bottomRight = bottomRight;
            entry.screenBounds.set((float)entry.topLeft.x, (float)entry.topLeft.y, (float)bottomRight.x, (float)entry.bottomRight.y);
         }
      }

      Iterator iterator = this.mapEntries.iterator();

      while(iterator.hasNext()) {
         TileRequest entry = (TileRequest)iterator.next();
         // Downloaded entries are filled first, so the black outline is drawn over the fill.
         if(entry.downloaded) {
            canvas.drawRect(entry.screenBounds, this.shadePaint);
         }

         canvas.drawRect(entry.screenBounds, this.blackPaint);
      }

      // The handles are recomputed from the geo corners, so the selection stays attached to the
      // map after a pan or zoom.
      this.topHandle = this.projection.geoToPointInto(this.topLeftGeo, this.zoom, screenSize, this.topHandle);
      this.bottomHandle = this.projection.geoToPointInto(this.bottomRightGeo, this.zoom, screenSize, this.bottomHandle);
      if(this.selectionRect == null) {
         this.selectionRect = new RectF();
      }

      this.selectionRect.set((float)this.topHandle.x, (float)this.topHandle.y, (float)this.bottomHandle.x, (float)this.bottomHandle.y);
      canvas.drawRect(this.selectionRect, this.redPaint);
      // Dots are drawn at handleRadius / 3 with integer division; for example, 90 gives 30.
      canvas.drawCircle((float)this.topHandle.x, (float)this.topHandle.y, (float)(this.handleRadius / 3), this.redPaint);
      canvas.drawCircle((float)this.bottomHandle.x, (float)this.bottomHandle.y, (float)(this.handleRadius / 3), this.redPaint);
   }

   // Lets the user drag either corner handle of the selection rectangle.
   @Override
   public final boolean handleTouch(MotionEvent event) {
      int x = (int)event.getX();
      int y = (int)event.getY();
      // Masking with 255 keeps the action code: 0 is down, 1 is up and 2 is move.
      switch(event.getAction() & 255) {
      case 0:
         float touchX = (float)x;
         float touchY = (float)y;
         float handleX = (float)this.topHandle.x;
         float handleY = (float)this.topHandle.y;
         float radius = (float)this.handleRadius;
         // A grab needs the touch strictly within handleRadius of the handle; for example, offsets
         // of 60 and 60 give 7200 < 8100 at radius 90. The top handle is tested first, so it wins
         // where both handles overlap. Clearing firstDraw stops the re-centring.
         if(Math.pow((double)(touchX - handleX), 2.0D) + Math.pow((double)(touchY - handleY), 2.0D) < Math.pow((double)radius, 2.0D)) {
            this.draggedHandle = 0;
            this.firstDraw = false;
            this.dragging = true;
            return true;
         }

         handleX = (float)this.bottomHandle.x;
         handleY = (float)this.bottomHandle.y;
         if(Math.pow((double)(touchX - handleX), 2.0D) + Math.pow((double)(touchY - handleY), 2.0D) < Math.pow((double)radius, 2.0D)) {
            this.draggedHandle = 1;
            this.firstDraw = false;
            this.dragging = true;
            return true;
         }
         break;
      case 1:
         if(this.dragging) {
            this.dragging = false;
            // Ending a drag resets the projection offset to 0, 0.
            this.projection.setOffset(0, 0);
            return true;
         }
         break;
      case 2:
         if(this.dragging) {
            Point local;
            // The handle jumps to the finger. Its geo corner is recomputed through toLocalPoint,
            // so later draws keep it attached to the map.
            if(this.draggedHandle == 0) {
               this.topHandle.set(x, y);
               this.topLeftGeo.copyFrom(this.projection.screenToGeo((local = this.toLocalPoint(this.topHandle)).x, local.y));
               return true;
            }

            this.bottomHandle.set(x, y);
            GeoPoint geo = this.projection.screenToGeo((local = this.toLocalPoint(this.bottomHandle)).x, local.y);
            this.bottomRightGeo.copyFrom(geo);
            return true;
         }
      }

      // Down events outside both handles, and up or move events with no drag in progress, return
      // false.
      return false;
   }

   // Converts a screen point into unscaled map coordinates.
   public final Point toLocalPoint(Point point) {
      Point result = new Point();
      // Computes x / scale + centerX − halfWidth / scale. With scale 2, centerX 1000 and halfWidth
      // 500, screen x 600 gives 300 + 1000 − 250 = 1050.
      result.x = (int)((double)point.x / this.scale + ((double)this.centerX - (double)this.halfWidth / this.scale));
      result.y = (int)((double)point.y / this.scale + ((double)this.centerY - (double)this.halfHeight / this.scale));
      return result;
   }

   /**
    * The dialog work itself is done by TaskRunnable code 1, posted to the UI thread.
    */
   public final void dismissLoadingDialog() {
      if(this.loadingDialog != null) {
         this.mapFragment.getActivity().runOnUiThread(new TaskRunnable(1, this));
      }
   }

   @Override
   public final void release() {
   }

   /**
    * Passes this overlay as the view, so halfWidth and halfHeight come from this view's size.
    */
   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      this.drawOverlay(canvas, this);
   }

   /**
    * The mode value is ignored and not stored; each call triggers a full refresh of the main map
    * fragment.
    */
   @Override
   public void setMode(int mode) {
      this.mainMapFragment.refreshAll();
   }

   /**
    * data must be a JSON object with a string "name". Otherwise the raw data is logged and
    * mapEntries is left untouched. For valid data the list is always cleared, and refilled only
    * when a "maps" key exists. A parse error there keeps the entries added before it.
    */
   public void setPluginDataList(String data) {
      MapPluginConnection connection = AFTrack.gpsConnection;
      if(connection != null) {
         this.pluginData = connection.getState();
      }

      boolean hasMaps;
      try {
         JSONObject object = new JSONObject(data);
         object.getString("name");
         hasMaps = object.has("maps");
      } catch (JSONException e) {
         e.printStackTrace();
         Log2.i("SailTimerDownload", "json data: " + data);
         return;
      }

      ArrayList entries = this.mapEntries;
      entries.clear();
      if(hasMaps) {
         try {
            parseMapList(data, entries);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Resets the counters, keeps the screen on and shows an indeterminate, cancellable progress
    * dialog whose negative button uses DialogActionListener code 8. It then ensures the periodic
    * task runs and starts a TileDownloadTask with no arguments.
    */
   public void getDownload() {
      this.downloadCount = 0;
      this.tileCount = 0;
      this.tileFailCount = 0;
      this.container.setKeepScreenOn(true);
      this.downloading = false;
      this.loadingDialog = new OrientationLockProgressDialog(this.context);
      this.loadingDialog.setMessage(this.getResources().getText(R.string.waiting_while_loading));
      this.loadingDialog.setIndeterminate(true);
      this.loadingDialog.setCancelable(true);
      this.loadingDialog.setCanceledOnTouchOutside(false);
      this.loadingDialog.setButton(-2, this.getResources().getText(R.string.cancel), new DialogActionListener(8, this));
      this.loadingDialog.setMax(100);
      this.loadingDialog.show();
      // PeriodicTask code 4 fires every 2000 ms after a 2000 ms delay. lastTimerTime becomes
      // non-zero right after, so later calls skip this.
      if(this.lastTimerTime == 0L) {
         (new Timer()).schedule(new PeriodicTask(4, this), 2000L, 2000L);
      }

      this.lastTimerTime = System.currentTimeMillis();
      RectF rect = new RectF();
      int topLeftLat = this.topLeftGeo.latE6;
      int topLeftLon = this.topLeftGeo.lonE6;
      int bottomRightLat = this.bottomRightGeo.latE6;
      int bottomRightLon = this.bottomRightGeo.lonE6;
      // E6 values are divided by 1E06 into degrees; for example, 52500000 gives 52.5. The
      // rectangle is laid out as (lat, lon, lat, lon).
      rect.set((float)(topLeftLat / 1E06), (float)(topLeftLon / 1E06), (float)(bottomRightLat / 1E06), (float)(bottomRightLon / 1E06));
      Iterator iterator = this.mapEntries.iterator();

      while(iterator.hasNext()) {
         TileRequest entry = (TileRequest)iterator.next();
         RectF.intersects(rect, entry.bounds);
      }

      (new TileDownloadTask(this)).execute(new String[0]);
   }
}
