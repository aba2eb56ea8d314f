/*
 * Draws an icon for each flight record in a list on the map and hands taps on them to a dialog
 * handler. Drawing needs map mode 0, loaded NavDataManager data with its icon cache, a default
 * icon from the background worker, and a zoom above minZoom. Each record keeps its projected
 * screen position, and a full reprojection runs only when the projection object, the zoom or the
 * record count changes. Otherwise, the shift of the first record's fresh projection from its
 * cached one moves all positions. Icons are centred on their points both when drawn and when
 * hit-tested.
 */
package app.overlay2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.ui2.MapDialogHandler;
import app.log.BitmapCache;
import app.log.GeoPoint;
import app.track.FlightRecord;
import app.track.NavDataManager;
import app.track.WorkerThread;
import map.projection.MapProjection;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TrackArrowOverlay extends OverlayBase
{
   public final MapDialogHandler listener;
   public Bitmap icon;
   /**
    * Source of per-record icons. draw() refreshes it from NavDataManager.iconCache every frame and
    * skips the frame while that cache is null.
    */
   public BitmapCache iconFactory;
   public final Paint strokePaint = new Paint();

   public boolean enabled;
   public int zoom;
   /**
    * Initial value only: getPrefs() sets 10, so drawing and tap dispatch need zoom 11 or more.
    */
   public int minZoom = 12;
   public int rotation;

   /**
    * List of FlightRecord iterated on snapshots; a change in its size makes projectedCount differ
    * and forces a full reprojection.
    */
   public CopyOnWriteArrayList items = null;
   public MapProjection projection;
   public FlightRecord firstItem = null;
   /**
    * Number of records projected in the last complete pass; zero invalidates every cached
    * position.
    */
   public int projectedCount = 0;
   public Point centerPoint = null;
   public Point firstPoint = null;

   @Override
   public void release()
   {
   }

   public TrackArrowOverlay(FragmentActivity activity, MapDialogHandler onTouchListener)
   {
      super(activity);

      Paint pathShadow;
      pathShadow = new Paint();

      // Worker that loads the icon and the items in the background
      new WorkerThread(8, this, activity).start();

      listener = onTouchListener;

      // Paint style for the pen
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeJoin(Paint.Join.ROUND);
      strokePaint.setColor(Color.RED);
      strokePaint.setStrokeWidth(1);

      // Shadow style for the pen
      pathShadow.setColor(Color.BLACK);
      pathShadow.setAntiAlias(true);
      pathShadow.setTextSize(18);

      getPrefs();
      iconFactory = NavDataManager.iconCache;
   }

   @Override
   public void draw(Canvas canvas, View mapView)
   {

      if (!enabled)
         return;
      MapFragmentBase mapFragment = AFTrack.mapFragment;
      if (MapFragmentBase.getMapMode() != 0)
         return;
      if (icon == null)
         return;

      if (!NavDataManager.loaded)
         return;


      if (items == null)
         return;
      if (items.size() == 0)
         return;

      if (zoom <= minZoom)
         return;

      iconFactory = NavDataManager.iconCache;
      if (iconFactory == null)
         return;

      System.currentTimeMillis();

      // The comparison is by reference, so a new projection instance resets the cache even if it
      // maps points identically.
      if (projection != MapFragmentBase.getProjection())
      {
         projection = MapFragmentBase.getProjection();
         if (projection == null)
            return;
         if (projection.getMapHeight() == 0)
            return;
         projectedCount = 0;
      }

      Point screenSize = mapFragment.getScreenSize();
      if (screenSize.x == 0 && screenSize.y == 0)
         return;

      centerPoint = projection.geoToPointInto(new GeoPoint(AFTrack.getMapSettings()),
         this.zoom, screenSize, centerPoint);
      if (centerPoint == null)
         return;

      if (projectedCount != items.size())
      {
         projectedCount = 0;
         // An exception leaves projectedCount short of the list size, so the full pass is retried
         // on the next frame.
         try
         {
            Iterator<FlightRecord> i = items.iterator();
            while (i.hasNext())
            {
               FlightRecord item = i.next();
               item.position = projection.geoToPointInto(new GeoPoint(item.altitude, item.heading),
                  this.zoom, screenSize, item.position);
               if (projectedCount == 0)
                  firstItem = item;
               projectedCount++;
            }
         } catch (Exception ex)
         {
            ex.printStackTrace();
            return;
         }
      }


      // Cheap path for an unchanged list: only the first element is reprojected, and its shift
      // from firstItem's cached position is added to every record, firstItem included. Example:
      // cached (50,80) and fresh (45,95) give a drift of (-5,15), after which the cache equals the
      // current view.
      FlightRecord item = (FlightRecord) items.get(0);
      firstPoint = projection.geoToPointInto(new GeoPoint(
         item.altitude, item.heading),
         this.zoom, screenSize, firstPoint);
      Point drift = new Point(firstPoint.x - firstItem.position.x,
         firstPoint.y - firstItem.position.y);

      try
      {
         Iterator<FlightRecord> i = items.iterator();
         while (i.hasNext())
         {
            FlightRecord o = i.next();
            o.position.offset(drift.x, drift.y);
            // The icon is looked up in the cache by the record's note; drawIcon substitutes the
            // default icon when the lookup returns null.
            drawIcon(canvas, iconFactory.getBitmap(o.note), o.position);
         }
      } catch (Exception ex)
      {
         ex.printStackTrace();
      }
      System.currentTimeMillis();
   }

   @Override
   public void setStartIndex(int i)
   {
      zoom = i;
      // A zoom change invalidates every cached position.
      projectedCount = 0;
   }

   @Override
   public boolean onTapEvent(MotionEvent event, MapFragmentBase mapView)
   {
      String trk = AFTrack.currentTrackName;
      if (MapFragmentBase.lockComplete)
         return false;

      if (!enabled)
         return false;

      if (items == null)
         return false;
      if (items.size() == 0)
         return false;

      MapProjection projection = mapView.getProjection();
      // The default icon's size defines every hit box, so taps are ignored until that icon is
      // loaded.
      if (projection == null || icon == null)
         return false;
      int x = (int) event.getX();
      int y = (int) event.getY();
      int iw = icon.getWidth();
      int ih = icon.getHeight();
      Rect r = new Rect();

      Point screenSize = mapView.getScreenSize();

      for (FlightRecord o : (CopyOnWriteArrayList<FlightRecord>) items)
      {
         // Each tap reprojects the record with no reuse point, apart from the drift-shifted
         // positions that draw() keeps.
         Point p = projection.geoToPointInto(new GeoPoint(o.altitude, o.heading),
            this.zoom, screenSize, null);
         int rx = p.x - iw / 2;
         // The box is centred on the point to match drawIcon: a 40x40 icon at (200,300) covers
         // (180,280) to (220,320).
         int ry = p.y - ih / 2;
         r.set(rx, ry, rx + iw, ry + ih);
         if (r.contains(x, y))
         {
            // The first record in list order that is hit and dispatched ends the search. Hits at
            // or below minZoom, or with no listener, fall through to later records.
            boolean handled = false;
            if (zoom > minZoom)
            {
               if (listener != null)
               {
                  int cmdId = -1;
                  // The handler receives command id -1 and the tapped record.
                  listener.dispatch(cmdId, o);
                  handled = true;
               }
            }
            if (handled)
               return true;
         }
      }

      return false;
   }

   public void drawIcon(Canvas canvas, Bitmap poiIcon, Point p)
   {
      if (poiIcon == null)
         poiIcon = icon;
      int iw = poiIcon.getWidth();
      int ih = poiIcon.getHeight();
      int rx = p.x - iw / 2;
      int ry = p.y - ih / 2;
      canvas.save();
      // Rotating by 360 minus the map rotation about the centre turns the icon opposite to the
      // map; restore() resets the canvas for the next icon.
      canvas.rotate(360 - rotation, p.x, p.y);
      canvas.drawBitmap(poiIcon, rx, ry, strokePaint);
      canvas.restore();
   }

   @Override
   public void getPrefs()
   {
      minZoom = 10;

      FileUtils.ensurePrefs(AFTrack.getAppContext());
      zoom = FileUtils.getPrefInt(AFTrack.getAppContext());
      // Unlike the other overlay, enabled is read from a stored boolean preference, so this
      // overlay can stay hidden after prefs load.
      enabled = FileUtils.getPrefBool(AFTrack.getAppContext());
   }

   @Override
   public void setRotation(float degree)
   {
      // Fractional degrees are truncated toward zero.
      rotation = (int) degree;
   }
}
