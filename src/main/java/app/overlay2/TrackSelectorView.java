/*
 * Draws a row of square cells along the top of the map, one for each active map that covers the
 * map center, with a leading "no map" cell unless the neverOnline preference is set. Taps on those
 * cells become map selections passed to a MapDialogHandler. draw rebuilds entries and may shrink
 * itemSize on each frame, and onTapEvent and onTouchDown read both, so tap handling follows the
 * latest draw. Cell i spans x from i*itemSize to (i+1)*itemSize at y below itemSize. The row
 * appears only when the map is unrotated, in map mode 0, and the "mapselectorvisible" preference
 * allows it.
 */
package app.overlay2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.elevation.MapAttributeParser;
import app.log.GeoPoint;
import app.track.MapInfo;
import app.track.MapManager;
import app.ui2.MapDialogHandler;
import app.ui2.BrinotorMapFragment;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import map.projection.MapProjection;

import java.util.ArrayList;

public final class TrackSelectorView extends OverlayBase {

    public final Paint paint = new Paint();
    public final Paint selectedPaint = new Paint();
    public final Paint borderPaint = new Paint();
    /**
     * Set by setRotation as whole degrees and applied inside draw rather than to the View.
     */
    public int rotation;
    public boolean visible = true;
    public final MapDialogHandler listener;
    /**
     * Map ids in cell order without the "no map" cell. A cell index minus 1, or minus 0 when
     * neverOnline, gives the entry.
     */
    public final ArrayList<Long> entries = new ArrayList<Long>();

    /**
     * The constructor sets it to 40 times the screen density. draw can shrink it, and no shown
     * code makes it larger again.
     */
    public float itemSize = 50;
    public boolean neverOnline = false;

    public TrackSelectorView(FragmentActivity activity, MapDialogHandler listener) {
        super(activity);
        new Paint();
        paint.setColor(Color.GRAY);
        paint.setAlpha(200);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        
        selectedPaint.setColor(Color.YELLOW);
        selectedPaint.setAlpha(200);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(3);
        
        borderPaint.set(paint);
        borderPaint.setColor(Color.DKGRAY);
        
        this.listener = listener;
        // e.g. a density of 2.0 gives 80-unit cells.
        final float scale = activity.getResources().getDisplayMetrics().density;
        itemSize = 40 * scale;
    }

    @Override
    public void draw(Canvas canvas, View view) {
        if (! visible)
            return;
        MapFragmentBase mapFragment = AFTrack.mapFragment;
        // A non-zero heading hides the row.
        if (MapFragmentBase.currentHeading != 0)
            return;
        if (MapFragmentBase.getMapMode() != 0)
            return;
        MapProjection projection = mapFragment.getProjection();
        if (projection == null)
            return;
        if (projection.getMapHeight() == 0)
            return;
        Point screenSize = mapFragment.getScreenSize();
        if (screenSize.x == 0 && screenSize.y == 0)
            return;
    
        GeoPoint center = mapFragment.getMapCenter();
        canvas.save();
        // Turns the canvas by 360 minus rotation around the screen center.
        canvas.rotate(360-rotation, screenSize.x/2, screenSize.y/2);

        // find maps which are active and cover the map center
        ArrayList<MapInfo> availableMaps = new ArrayList<MapInfo>(MapManager.maps);

        // note all that apply
        entries.clear();
        // mapid tracks the cell index of the next listed map, starting at 1 when the "no map" cell
        // comes first.
        int mapid = neverOnline ? 0 : 1;
        // -1 matches no cell, so nothing is highlighted unless lastMode is 1 and the default map
        // is listed.
        int selectedId = -1;
        for (MapInfo map: availableMaps) {
            // A map is listed only if it is active, has offsetX 0 and covers the center at the
            // current tile zoom.
            if (map.active &&
            map.offsetX == 0 && 
            map.isInside(center.latE6, center.lonE6, mapFragment.getTileZoom())) {
                entries.add(map.id);
                
                // check for matching id
                if (mapFragment.lastMode == 1 && map.id == MapManager.defaultMapId)
                    selectedId = mapid;
                // Incremented only for listed maps, so it stays equal to the cell index.
                mapid++;
            }
        }
        
        // One RectF is reused for every cell. The shrink below splits the screen width among the
        // cells, e.g. a 400-unit screen with 5 maps plus the "no map" cell needs 6 times 80 = 480,
        // so itemSize becomes 66.
        RectF rect = new RectF();
        // shrink the cells if they don't fit on the screen
        if (screenSize.x <  itemSize * (entries.size() + (neverOnline ? 0 : 1)))
            itemSize = (int) (((float) screenSize.x) / (entries.size() + (neverOnline ? 0 : 1)));
        // first cell gets the border paint
        if (! neverOnline) {
            float left = 0 * itemSize;
            // Each cell is inset by 2 on every side and drawn with a corner radius of 5.
            rect.set(left + 2, 2, left + itemSize - 2, itemSize - 2);
            canvas.drawRoundRect(rect, 5,5, borderPaint);
        }
        // Map cells start after the "no map" cell when it is shown.
        for (int index = neverOnline ? 0 : 1; index < entries.size() +  (neverOnline ? 0 : 1); index++) {
            float left = index * itemSize;
            rect.set(left + 2, 2, left + itemSize - 2, itemSize - 2);
            canvas.drawRoundRect(rect, 5, 5, selectedId == index ? selectedPaint : paint);
        }
        canvas.restore();
    }

    public void release() {
    }

    @Override
    public boolean onTapEvent(MotionEvent event, MapFragmentBase mapFragment) {
        // Taps are ignored while lockComplete is set.
        if (MapFragmentBase.lockComplete)
            return false;

        int x = (int) event.getX();
        int y =  (int) event.getY();
        // Only the top row of height itemSize reacts.
        if (y < itemSize) {
            // e.g. x 150 with itemSize 66 gives cell 2, which is entries[1] when the "no map" cell
            // is shown.
            int pos = (int) (x / itemSize);
            if (pos < entries.size() + (neverOnline ? 0 : 1)) {
                long id;
                if (!neverOnline && ((int) (x / itemSize)) == 0) { // first cell => no map
                    // -2 is the id passed to the listener for the "no map" cell.
                    id = -2;
                } else {
                    // In lastMode 0 any listed map can be chosen. Otherwise tapping the default
                    // map's cell is not consumed.
                    if (AFTrack.mapFragment.lastMode == 0 ||
                            entries.get((int) (x / itemSize) - (neverOnline ? 0 : 1)) != MapManager.defaultMapId)
                        id = entries.get((int) (x / itemSize) - (neverOnline ? 0 : 1));
                    else
                        return false;
                }
                // The listener's result is ignored, and the tap counts as consumed.
                select(id);
                return true;
            }
        }
        return false;
    }

    /**
     * @param event motion event object
     * @return true if event is consumed by this overlay
     */
    @Override
    public boolean onTouchDown(MotionEvent event) {
        if (MapFragmentBase.lockComplete)
            return false;

        int x = (int)event.getX();
        int y = (int)event.getY();
        // select map source/overlay via touch (action down)
        if ((event.getAction() & MotionEvent.ACTION_MASK)
                != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (y < itemSize) {
            int pos = (int) (x / itemSize);
            if (pos < entries.size() + (neverOnline ? 0 : 1)) {
                // Claims the down event for the same cells that onTapEvent would act on.
                if (! neverOnline && ((int) (x / itemSize)) == 0) // first cell => no map
                    return true;
                // see if we are allowed to activate map
                if (AFTrack.mapFragment.lastMode == 0 ||
                        entries.get((int)(x/itemSize)-(neverOnline ? 0 : 1)) != MapManager.defaultMapId)
                    return true;
            }
        }
        return false;
    }

    public void setStartIndex(int index) {
    }
    
    public void setLocation(GeoPoint center) {

    }

    /**
     * With no listener, the selection is reported as not done.
     */
    public boolean select(long id) {
        if (this.listener != null)
            return this.listener.select(id);
        return false;
    }
    
    
    public void getPrefs() {
        Context context = AFTrack.getAppContext();
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(context);
        // Read on each getPrefs call, so a changed preference takes effect at the next draw.
        visible = prefs.getBoolean("mapselectorvisible", true);
        neverOnline = MapAttributeParser.getBooleanPreference("neveronline", false);
    }
    
    
    public void setColor(int color) {

    }

    public void setPointerTyp(int typ) {

    }
    @Override
    public void setRotation(float degrees) {
        // super is not called, so the View itself stays unrotated and draw rotates the canvas
        // instead.
        rotation = (int) degrees;
    }
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (AFTrack.mapFragment instanceof BrinotorMapFragment)
            draw(canvas, this);
    }
}
