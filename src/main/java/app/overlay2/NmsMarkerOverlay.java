/*
 * Draws map markers for a list of notes on the map canvas and turns taps on them into dispatches
 * to a dialog handler. A background worker started in the constructor fills in the icon and items,
 * and draw() does nothing until both exist, the map is in mode 19 or 20 and the zoom is above
 * minZoom. Each note caches its projected screen point, which is recomputed only when the
 * projection object, the zoom or the item count changes. Otherwise, one fresh projection of the
 * first item gives a pan offset that is applied to every cached point.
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

import com.brinotor.android.nms.NMSGeoObject;

import app.ui2.MapDialogHandler;
import app.log.GeoPoint;
import app.track.MapManager;
import app.track.OsmNote;
import app.track.WorkerThread;
import map.projection.MapProjection;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NmsMarkerOverlay extends OverlayBase
{
   public final MapDialogHandler listener;
   public Bitmap icon;
   public final Paint strokePaint = new Paint();

   public boolean enabled;
   public int zoom;
   /**
    * Initial value only: getPrefs() replaces it with 10, so markers are drawn and taps dispatched
    * only from zoom 11 upward.
    */
   public int minZoom = 12;
   public int rotation;

   /**
    * List of OsmNote read through snapshot iterators. draw() replaces it with MapManager.listeners
    * whenever the two sizes differ, and that size change also forces a full reprojection.
    */
   public CopyOnWriteArrayList items = null;
   public MapProjection projection;
   /**
    * The note whose cached point is the reference for the pan offset, taken as the first note met
    * in the last full projection pass.
    */
   public OsmNote firstItem = null;
   /**
    * Number of notes projected in the last full pass. Any mismatch with the list size makes draw()
    * reproject everything, so setting this to 0 clears the cache.
    */
   public int projectedCount = 0;
   public Point centerPoint = null;
   public Point firstPoint = null;

   @Override
   public void release()
   {
   }

   public NmsMarkerOverlay(FragmentActivity activity, MapDialogHandler onTouchListener)
   {
      super(activity);

      Paint pathShadow;
      pathShadow = new Paint();

      // Worker that loads the icon and the items in the background
      new WorkerThread(9, this, activity).start();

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
   }

   @Override
   public void draw(Canvas canvas, View mapView)
   {

      if (!enabled)
         return;
      MapFragmentBase mapFragment = AFTrack.mapFragment;

      if (MapFragmentBase.getMapMode() != 19 && MapFragmentBase.getMapMode() != 20)
         return;

      if (icon == null)
         return;
      if (mapView instanceof MapView)
         if (((MapView) mapView).viewMode == 2)
            return;

      if (MapManager.listeners == null)
         return;

      if (items == null)
         return;

      if (items.size() != MapManager.listeners.size())
         items = MapManager.listeners;
      if (items.size() == 0)
         return;

      if (zoom <= minZoom)
         return;

      System.currentTimeMillis();

      // Projections are compared by reference, so any new projection object forces every note to
      // be reprojected on this frame.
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
      // Only a screen size that is zero in both dimensions stops the frame.
      if (screenSize.x == 0 && screenSize.y == 0)
         return;

      centerPoint = projection.geoToPointInto(new GeoPoint(AFTrack.getMapSettings()),
         this.zoom, screenSize, centerPoint);
      // The projected map centre is not used for drawing; a null result only ends the frame.
      if (centerPoint == null)
         return;

      if (projectedCount != items.size())
      {
         projectedCount = 0;
         // If projection throws partway through, projectedCount stays below the list size, so the
         // next frame retries the full pass.
         try
         {
            Iterator<OsmNote> i = items.iterator();
            while (i.hasNext())
            {
               OsmNote item = i.next();
               // The previous point is passed back in and the result is stored on the note, so
               // later frames can shift it instead of reprojecting it.
               item.point = projection.geoToPointInto(new GeoPoint(item.latitude, item.longitude),
                  this.zoom, screenSize, item.point);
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


      // Only the first list element is projected on a cached frame, and its shift from firstItem's
      // cached point measures how far the map has panned. Example: cached (100,200) and fresh
      // (130,190) give a drift of (30,-10). Every point, firstItem's included, is then moved by
      // that drift, so the cache matches the current view and the next frame's drift is zero if
      // nothing moved.
      OsmNote item = (OsmNote) items.get(0);
      firstPoint = projection.geoToPointInto(new GeoPoint(
         item.latitude, item.longitude),
         this.zoom, screenSize, firstPoint);
      Point drift = new Point(firstPoint.x - firstItem.point.x,
         firstPoint.y - firstItem.point.y);

      try
      {
         Iterator<OsmNote> i = items.iterator();
         while (i.hasNext())
         {
            OsmNote o = i.next();
            o.point.offset(drift.x, drift.y);
            NMSGeoObject geoObject = o.geoObject;
            // A note with a geo object uses that object's icon, otherwise the default icon;
            // drawIcon falls back to the default again if the chosen icon is null.
            Bitmap icon = geoObject == null ? this.icon : geoObject.getIcon();
            drawIcon(canvas, icon, o.point);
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
      // Clearing projectedCount makes the next draw reproject all notes at the new zoom.
      zoom = i;
      projectedCount = 0;
   }

   @Override
   public boolean onTapEvent(MotionEvent event, MapFragmentBase mapView)
   {
      String trk = AFTrack.currentTrackName;
      // Taps are ignored while the map is locked.
      if(MapFragmentBase.lockComplete)
         return false;

      if (!enabled)
         return false;

      if (items == null)
         return false;
      if (items.size() == 0)
         return false;

      MapProjection projection = mapView.getProjection();
      int x = (int) event.getX();
      int y = (int) event.getY();
      int iw = icon.getWidth();
      int ih = icon.getHeight();
      Rect r = new Rect();

      Point screenSize = mapView.getScreenSize();

      for (OsmNote o : (CopyOnWriteArrayList<OsmNote>) items)
      {
         // Each tap reprojects the note with no reuse point, independent of the drift-shifted
         // cache kept by draw().
         Point p = projection.geoToPointInto(new GeoPoint(o.latitude, o.longitude),
            this.zoom, screenSize, null);
         // The hit box is the default icon's size, placed bottom-centre on the point like the
         // drawn marker.
         int rx = p.x - iw / 2;
         int ry = p.y - ih;
         r.set(rx, ry, rx + iw, ry + ih);
         // Rect.contains counts the left and top edges as inside and the right and bottom edges as
         // outside.
         if (r.contains(x, y))
         {
            // The first note in list order that is hit and dispatched ends the search. Hits at or
            // below minZoom, or with no listener, fall through to later notes.
            boolean handled = false;
            if (zoom > minZoom)
            {
               if (listener != null)
               {
                  int cmdId = -1;
                  // The handler receives command id -1 and the tapped note.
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
      // Icons are anchored bottom-centre on the point: a 32x48 icon at (100,100) is drawn from
      // (84,52).
      int rx = p.x - iw / 2;
      int ry = p.y - ih;
      canvas.save();
      // The canvas turns about the anchor by 360 minus the map rotation, so a rotation of 30 gives
      // 330 degrees, opposite to the map; restore() undoes this before the next icon.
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
      // The overlay is enabled unconditionally, while the zoom comes from the stored int
      // preference.
      enabled = true;
   }

   @Override
   public void setRotation(float degree)
   {
      // Fractional degrees are truncated toward zero.
      rotation = (int) degree;
   }

}
