/*
 * Draws a red circle with a small cross at the map fragment's center point, and stores the
 * geographic point under the middle of the map with its longitude wrapped into ±180°. The
 * constructor inflates an info panel whose five buttons share ActionClickListener2 with codes 0 to
 * 4, and adds it to the given layout. It also copies the tide and current pages once, clears the
 * MapManager listener list, and registers object-at-point and search callbacks with
 * BrinotorMobileServices. Both onDraw and dispatchDraw call drawOverlay, so centerPoint always
 * holds the value from the most recent draw. invalidate picks the redraw call that fits the
 * current thread.
 */
package app.map5;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.brinotor.android.nms.BrinotorMobileServices;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.io.File;

import app.ui2.BrinotorMapFragment;
import map.projection.MapProjection;
import app.log.GeoPoint;
import app.track.MapManager;
import app.paths.AppPaths;
import app.normevo.AppUtils;

public final class MapOverlayView extends OverlayBase {
    public final Paint circlePaint;
    public final View infoPanel;
    public boolean infoHidden = false;
    /**
     * Cached projection, compared by reference on each draw and replaced when the fragment hands
     * out a different one.
     */
    public MapProjection mapState = null;
    public boolean downloading = false;
    /**
     * Rewritten on every draw, so readers see the point from the last frame, or null before the
     * first.
     */
    public GeoPoint centerPoint = null;
    public int mode;
    public final ViewGroup parentView;
    public final MapFragmentBase fragment;
    public final LinearLayout infoView;

    @Override
    public void setMode(int newMode) {
        this.mode = newMode;
        this.fragment.refreshAll();
    }

    public MapOverlayView(FragmentActivity activity, RelativeLayout relLayout) {
        super(activity);
        this.parentView = relLayout;
        this.circlePaint = new Paint();
        this.circlePaint.setColor(Color.RED);
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setStrokeWidth(3.0f);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        Paint paint2 = new Paint();
        paint2.setColor(855638016);
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setStrokeWidth(2.0f);
        // The fragment is taken from the shared AFTrack field before it is cast to
        // BrinotorMapFragment on the next line.
        this.fragment = AFTrack.mapFragment;
        ((BrinotorMapFragment) this.fragment).getMapView().getSettings().getDepthUnit().ordinal();
        setWillNotDraw(false);
        // Empties the shared MapManager listener list, dropping anything registered before this
        // overlay was built.
        MapManager.listeners.clear();
        // Copy the tide and current pages out of the assets on first use
        if (!new File(AppPaths.dataDir + "/tide.html").exists()) {
            AppUtils.copyAsset("tide.html", AppPaths.dataDir + "/tide.html");
            AppUtils.copyAsset("current.html", AppPaths.dataDir + "/current.html");
        }
        // The layout is passed only to size the inflated panel; it is not attached here and is
        // added explicitly further down.
        this.infoPanel = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_navionicsinfo_buttons, relLayout, false);
        this.infoPanel.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        this.infoPanel.setLayoutParams(layoutParams);
        this.infoView = (LinearLayout) this.infoPanel.findViewById(R.id.infoview);
        // infoHidden is still at its field value of false here, so the info view starts visible.
        if (this.infoHidden) {
            this.infoView.setVisibility(View.GONE);
        } else {
            this.infoView.setVisibility(View.VISIBLE);
        }
        ((ImageView) this.infoPanel.findViewById(R.id.downloadmap)).setOnClickListener(new ActionClickListener2(this, 0));
        ((ImageView) this.infoPanel.findViewById(R.id.downloadtide)).setOnClickListener(new ActionClickListener2(this, 1));
        ((ImageView) this.infoPanel.findViewById(R.id.writenote)).setOnClickListener(new ActionClickListener2(this, 2));
        ((ImageView) this.infoPanel.findViewById(R.id.downloadinfo)).setOnClickListener(new ActionClickListener2(this, 3));
        ((ImageView) this.infoPanel.findViewById(R.id.closeinfo)).setOnClickListener(new ActionClickListener2(this, 4));
        // The panel is drawn in a software layer rather than hardware-accelerated.
        this.infoPanel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        relLayout.addView(this.infoPanel);
        // The panel was hidden while it was configured and is shown only once it sits in the
        // layout.
        this.infoPanel.setVisibility(View.VISIBLE);
        // These are raw pixel sizes, not MeasureSpecs; onMeasure below takes its arguments
        // unchanged as the measured size.
        measure(relLayout.getWidth(), relLayout.getHeight());
        // Both callbacks receive this overlay, so results from the services can reach its panel
        // and fields.
        BrinotorMobileServices.setOnObjectsAtPoint(new ObjectInfoListener(this));
        BrinotorMobileServices.setOnSearchWithStatus(new NearbySearchListener(this));
        float density = Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    public final void drawOverlay(Canvas canvas, View mapView) {
        if (this.mapState != MapFragmentBase.getProjection()) {
            this.mapState = MapFragmentBase.getProjection();
        }
        MapFragmentBase.getTileZoom();
        this.mapState.getDensity();
        // 35 dp converted to pixels: at density 2.0 the radius is 70 px, and fractions are
        // truncated by the int cast.
        int radius = (int) (Resources.getSystem().getDisplayMetrics().density * 35.0f);
        Point mapCenterPoint = this.fragment.getMapCenterPoint();
        canvas.drawCircle(mapCenterPoint.x, mapCenterPoint.y, radius, this.circlePaint);
        // The cross arms are a fixed 4 px each way and do not scale with density, unlike the
        // circle.
        canvas.drawLine(mapCenterPoint.x - 4, mapCenterPoint.y, mapCenterPoint.x + 4, mapCenterPoint.y, this.circlePaint);
        canvas.drawLine(mapCenterPoint.x, mapCenterPoint.y - 4, mapCenterPoint.x, mapCenterPoint.y + 4, this.circlePaint);
        // The geographic center uses half the projection's map size, e.g. a 1080×1920 map looks up
        // screen point (540, 960).
        int halfWidth = MapFragmentBase.getProjection().getMapWidth() / 2;
        int halfHeight = MapFragmentBase.getProjection().getMapHeight() / 2;
        this.centerPoint = MapFragmentBase.getProjection().screenToGeo(halfWidth, halfHeight);
        // Wrap longitudes past the antimeridian back into range
        int lonE6 = this.centerPoint.lonE6;
        // One 360° shift is applied, which brings any longitude between -540° and 540° into range.
        if (lonE6 > 180000000) {
            GeoPoint geoPoint = this.centerPoint;
            geoPoint.latE6 = geoPoint.latE6;
            // Coordinates are in millionths of a degree: 190000000 (190°) becomes -170000000
            // (-170°). Values below -180° are shifted up by 360° the same way.
            geoPoint.lonE6 = lonE6 - 360000000;
        } else if (lonE6 < -180000000) {
            this.centerPoint.lonE6 = lonE6 + 360000000;
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // The arguments are used directly as width and height without MeasureSpec decoding, which
        // matches the plain pixel sizes the constructor passes.
        setMeasuredDimension(widthSpec, heightSpec);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final boolean handleTouch(MotionEvent motionEvent) {
        // The overlay redraws while dragging in mode 4. Returning
        // false leaves the event to other handlers.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.mode == 4) {
            invalidate();
        }
        return false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas, this);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawOverlay(canvas, this);
    }

    @Override
    public final void invalidate() {
        if (AppUtils.isMainThread()) {
            super.invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * There is nothing to free here.
     */
    @Override // app.map5.OverlayBase
    public final void release() {
    }

    /**
     * Sets the keep-screen-on flag on the parent layout; no code in this class clears it again.
     */
    public void getDownload() {
        this.parentView.setKeepScreenOn(true);
    }
}
