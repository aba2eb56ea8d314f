/*
 * Shows a map image being calibrated, marks its calibration points, and draws a red circle with a
 * cross at the map fragment's centre. The constructor finds the map by its pending id, loads that
 * map's points and builds a button panel whose listeners receive this overlay and the map id.
 * drawOverlay centres the image on the view and draws it whole. After any drawing exception, it
 * instead decodes only the visible region of the image file. Points and the centre marker are
 * drawn on top, and the centre marker is drawn even when the overlay is inactive.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.log.Log2;
import app.tiles3.RegionTileSource;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapPoint;
import app.ui.ClickListener;
import app.ui2.ActionClickListener5;
import app.ui2.RowClickListener2;

public final class CalibrationOverlay extends OverlayBase
{

    /**
     * After loadMapPoints, this list is replaced by map.segments. drawOverlay treats each element
     * as a MapPoint whose coordinates are image pixels.
     */
    public ArrayList points;
    public Paint highlightPaint;
    public boolean active;
    public int radiusPx;
    public View buttonPanel;
    public MapFragmentBase mapFragment;
    public final MapFragmentBase fragment;
    /**
     * Half the image width, with offsetY the half height. Subtracting them from the view centre
     * centres the image.
     */
    public int offsetX;
    public int offsetY;
    public RegionTileSource mapImage;
    public BitmapRegionDecoder regionDecoder;
    public Bitmap regionBitmap;
    /**
     * Once this is set by an exception while drawing, every later frame decodes only the visible
     * region instead of drawing the full bitmap.
     */
    public boolean regionFailed;
    private File mapFile;

    public Paint strokePaint;

    public CalibrationOverlay(Activity activity, MapFragmentBase anchorFragment, ViewGroup buttonAnchor)
    {
        super(activity);
        this.points = new ArrayList();
        this.regionDecoder = null;
        this.regionBitmap = null;
        fragment = anchorFragment;
        long mapId = MapFragmentBase.pendingMapId; // the map the list returned for calibration (AFTrack.onActivityResult)
        MapInfo map = MapManager.findMap(mapId);
        this.strokePaint = new Paint();
        mapFragment = AFTrack.mapFragment;
        // If no map has the current id, construction stops here. points stays an empty list, and
        // the highlight paint and panel keep their default values.
        if (map == null)
        {
            return;
        }
        MapManager.loadMapPoints(map);
        this.points = map.segments;

        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(Color.YELLOW);
        this.highlightPaint.setAntiAlias(true);
        this.highlightPaint.setStyle(Paint.Style.FILL);
        this.highlightPaint.setStrokeWidth(2.0F);
        this.highlightPaint.setAlpha(128);
        
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buttonPanel = inflater.inflate(R.layout.add_mapcalibration_buttons, null);
        buttonPanel.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final ImageView saveButton = (ImageView)buttonPanel.findViewById(R.id.addshowmap);
        saveButton.setOnClickListener(new ActionClickListener5(this, saveButton, anchorFragment));
        final ImageView addPointButton = (ImageView)buttonPanel.findViewById(R.id.addpoint);
        addPointButton.setOnClickListener(new RowClickListener2(this, mapId,saveButton, anchorFragment));
        final ImageView calibrationOkButton = (ImageView)buttonPanel.findViewById(R.id.addcalok);
        calibrationOkButton.setOnClickListener(new ClearMapClickListener(this, mapId, anchorFragment));
        final ImageView closeButton = (ImageView)buttonPanel.findViewById(R.id.closecalibration);
        closeButton.setOnClickListener(new ClickListener(10, this, anchorFragment));
        buttonAnchor.addView(buttonPanel, layoutParams);
        buttonPanel.setVisibility(View.VISIBLE);
        
        this.active = true;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // At density 2 this is 70 px, which gives point dots of 70 / 3 = 23 px.
        this.radiusPx = (int)(35 * metrics.density);
        this.mapFile = new File(map.path);
        if (this.mapImage instanceof RegionTileSource)
        {
            File file = new File(map.path);
            this.regionDecoder = this.mapImage.openRegionDecoder(file);
        }
    }

    @Override
    public void setMode(int mode)
    {
    }

    @Override
    public final void drawOverlay(Canvas canvas, View view)
    {
        Bitmap bitmapTmp = null;
        int drawX = 0;
        int drawY = 0;
        int width  = view.getWidth();
        int height = view.getHeight();
        // An overlay whose map was not found stays inactive and draws only the centre marker
        // below.
        if (this.active)
        {
            Paint stroke = this.strokePaint;
            int r = this.radiusPx;
            MapFragmentBase mapFrag = this.mapFragment;
            
            // The image is loaded on the first draw. A failed load returns early for that frame
            // only; mapImage stays set, so later frames skip loading and rely on isOpen().
            if (this.mapImage == null)
            {
                this.mapImage = new RegionTileSource();
                if (!this.mapImage.open(MapFragmentBase.pendingMapName))
                {
                    return;
                }
                this.offsetX = this.mapImage.getWidth() / 2;
                this.offsetY = this.mapImage.getHeight() / 2;
            }
            // drawX and drawY are the image's top left corner. A 2000x1000 image in a 1080x1920
            // view gives drawX = 540 - 1000 = -460 and drawY = 960 - 500 = 460.
            int centerX = width / 2;
            int centerY = height / 2;
            drawX = centerX - this.offsetX;
            mapFrag.getClass();
            drawX += 0;
            drawY = centerY - this.offsetY + 0;
            if ((this.mapImage != null) && (this.mapImage.isOpen()))
            {
                try
                {
                    if (!this.regionFailed)
                    {
                        canvas.drawBitmap(this.mapImage.bitmap, drawX, drawY, stroke);
                    }
                    else
                    {
                        // decode only the visible part of the image
                        Rect srcRect = new Rect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
                        // The visible part of the view is expressed in image coordinates. In the
                        // example above it is (460,-460,1540,1460). Its top is then clamped to 0
                        // with correctTop 460, and its bottom to 1000, so the region
                        // (460,0,1540,1000) is drawn at (0,460), where the image begins on screen.
                        Rect screenRect = new Rect(-drawX, -drawY, width - drawX, height - drawY);
                        screenRect.toString();
                        int correctLeft = 0;
                        if (screenRect.left < 0)
                        {
                            correctLeft = screenRect.left * -1;
                            screenRect.left = 0;
                        }
                        int correctTop = 0;
                        if (screenRect.top < 0)
                        {
                            correctTop = screenRect.top * -1;
                            screenRect.top = 0;
                        }
                        if (screenRect.right > this.mapImage.getWidth()) {
                            screenRect.right = this.mapImage.getWidth();
                        }
                        if (screenRect.bottom > this.mapImage.getHeight()) {
                            screenRect.bottom = this.mapImage.getHeight();
                        }
                        
                        if (this.regionDecoder == null)
                        {
                            this.regionDecoder = this.mapImage.openRegionDecoder(this.mapFile);
                        }
                        // A region is decoded only if it lies inside the image. Otherwise the
                        // bitmap decoded earlier is drawn again.
                        if (srcRect.contains(screenRect))
                        {
                            this.regionBitmap = this.regionDecoder.decodeRegion(screenRect, null);
                        }
                        bitmapTmp = this.regionBitmap;
                        if (bitmapTmp != null) {
                            canvas.drawBitmap(bitmapTmp, correctLeft, correctTop, stroke);
                        }
                    }
                }
                catch (Exception e)
                {   
                   Log2.i("directmap", "exception " + e.getMessage());
                   this.regionFailed = true;
                }
            }
            Iterator it = this.points.iterator();
            while (it.hasNext())
            {
                MapPoint point = (MapPoint)it.next();
                // Each point gets a half-transparent yellow dot, then an outline drawn with
                // strokePaint at the same radius.
                canvas.drawCircle(point.point.x + drawX, point.point.y + drawY, r / 3, this.highlightPaint);

                canvas.drawCircle(point.point.x + drawX, point.point.y + drawY, r / 3, stroke);
            }
        }
        Paint stroke = this.strokePaint;
        int r = this.radiusPx;
        MapFragmentBase mapFrag = this.mapFragment;
        // strokePaint is set up here, after the image and points. The same paint object is also
        // used above for the bitmap and the point outlines.
        stroke.setColor(Color.RED);
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2.0f);
        
        // The centre marker is a circle of radius radiusPx with an 8 px cross.
        Point p2 = mapFrag.getMapCenterPoint();
        canvas.drawCircle(p2.x, p2.y, r, stroke);
        canvas.drawLine(p2.x - 4, p2.y, p2.x + 4, p2.y, stroke);
        canvas.drawLine(p2.x, p2.y - 4, p2.x, p2.y + 4, stroke);
    }

    @Override
    public final void release()
    {
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
            super.onDraw(canvas);
            drawOverlay(canvas, this);
    }

    @Override
    public void setVisibility(int new_mode)
    {
        // The change is applied to the button panel instead of to this view.
        this.buttonPanel.setVisibility(new_mode);
    }

}
