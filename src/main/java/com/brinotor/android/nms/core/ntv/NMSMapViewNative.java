/*
 * Connects a surface-backed map view to a native map engine. Touch input flows through
 * onTouchEvent into a scale detector, a standard gesture detector and the inner CustomGesture
 * tracker, which together turn Android events into native touch, long-touch or pinch calls.
 * Surface lifecycle callbacks create, resize and destroy the native view, while interface methods
 * forward camera, settings, GPS-mode and overlay operations with the wrapped view. init must run
 * before touch handling or zooming, since it builds the detectors and stores the fragment that
 * zoom changes notify.
 */
package com.brinotor.android.nms.core.ntv;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.NMSOverlay;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.listen.NMSCameraWatcher;
import com.brinotor.android.nms.core.protocol.NMSMapViewInterface;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

public class NMSMapViewNative extends NMSDelegateObject<NMSMapView> implements NMSMapViewInterface
{
    /**
     * Alias of this that the inner listener classes use to reach the native methods.
     */
    private final NMSMapViewNative self = this;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetectorCompat mGestureDetector;
    private CustomGesture mCustomeGesture;
    /**
     * Current camera listener, kept so it can be removed from NMSCameraWatcher when replaced or
     * when this object is finalized.
     */
    private NMSMapView.OnCameraMoveListener cameraListener;
    /**
     * Set by init; zoom methods and download-area calls dereference it, so they fail before init.
     */
    private NMSMapFragment fragment;

    /**
     * Tracks one touch sequence and sends each event to either the native plain-touch or
     * long-touch callbacks, depending on whether onLongPress has fired.
     */
    public class CustomGesture
    {
        /**
         * Pixel distance on either axis from the down point that a move must exceed before it is
         * forwarded; with a down at (100, 100), a move to (105, 109) is forwarded because 9 > 8,
         * while (107, 106) is dropped.
         */
        public final float MOVE_DETECTION_THRESHOLD = 8.0f;
        /**
         * True between ACTION_DOWN and ACTION_UP, so moves without a preceding down are ignored.
         */
        private boolean mTouched = false;
        /**
         * Set by onLongPress and cleared on ACTION_UP; package-visible so the gesture listener can
         * write it.
         */
        boolean isLongTouch = false;
        private float eventDownX = 0.0f;
        private float eventDownY = 0.0f;

        private void onTouchEvent(MotionEvent e)
        {
            float x, y;
            int action = e.getActionMasked();
            switch(action)
            {
            case MotionEvent.ACTION_MOVE:
                int index = e.getActionIndex();
                x = e.getX(index);
                y = e.getY(index);
                // The threshold is measured from the original down point, not from the last move,
                // so once the finger leaves the 8-pixel box every further move is forwarded.
                if(Math.abs(eventDownX - x ) > MOVE_DETECTION_THRESHOLD || Math.abs(eventDownY - y) > MOVE_DETECTION_THRESHOLD)
                {
                    if(mTouched)
                    {
                        if(isLongTouch)
                        {
                            NMSMapViewNative.this.self.onlongtouchmove(ref, x, y, e.getEventTime(), e.getActionIndex());
                        }
                        else
                        {
                            NMSMapViewNative.this.self.ontouchmove(ref, x, y, e.getEventTime(), e.getActionIndex());
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                index = e.getActionIndex();
                x = e.getX(index);
                y = e.getY(index);
                mTouched = true;
                // A down that arrives while a long touch is still flagged is not forwarded and
                // keeps the previous down point.
                if(!isLongTouch)
                {
                    NMSMapViewNative.this.self.ontouchdown(ref, x, y, e.getEventTime(), e.getActionIndex());
                    eventDownX = x;
                    eventDownY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                index = e.getActionIndex();
                x = e.getX(index);
                y = e.getY(index);
                // The long-touch flag is cleared here so the next sequence starts as a plain
                // touch.
                if(isLongTouch)
                {
                    isLongTouch = false;
                    NMSMapViewNative.this.self.onlongtouchup(ref, x, y, e.getEventTime(), e.getActionIndex());
                }
                else
                {
                    NMSMapViewNative.this.self.ontouchup(ref, x, y, e.getEventTime(), e.getActionIndex());
                }
                mTouched = false;
                break;
            }

        }

    }

    /**
     * A double tap triggers an animated zoom-in, and a long press switches CustomGesture into
     * long-touch mode before reporting the native long-touch down.
     */
    private GestureDetector.SimpleOnGestureListener getGestureListener()
    {
        return new GestureDetector.SimpleOnGestureListener()
        {

            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                NMSMapViewNative.this.self.zoomInAnimated(true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                // The flag must be set before later moves arrive, so that they route to
                // onlongtouchmove instead of ontouchmove.
                NMSMapViewNative.this.mCustomeGesture.isLongTouch = true;
                NMSMapViewNative.this.self.onlongtouchdown(ref, e.getX(), e.getY(), e.getEventTime(), e.getActionIndex());
            }

        };
    }

    /**
     * Each pinch callback forwards the focus point, the event time, a pointer index fixed at 0 and
     * the detector's scale factor.
     */
    private ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener()
    {
        return new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public void onScaleEnd(ScaleGestureDetector d)
            {
                float x = d.getFocusX();
                float y = d.getFocusY();
                long t = d.getEventTime();
                int i = 0;
                float s = d.getScaleFactor();
                NMSMapViewNative.this.self.onpinchend(ref, x, y, t, i, s);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d)
            {
                float x = d.getFocusX();
                float y = d.getFocusY();
                long t = d.getEventTime();
                int i = 0;
                float s = d.getScaleFactor();
                NMSMapViewNative.this.self.onpinchstart(ref, x, y, t, i, s);
                // Returning true lets the detector continue the gesture; returning false would end
                // it without onScale or onScaleEnd.
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d)
            {
                float x = d.getFocusX();
                float y = d.getFocusY();
                long t = d.getEventTime();
                int i = 0;
                float s = d.getScaleFactor();
                NMSMapViewNative.this.self.onpinchchanged(ref, x, y, t, i, s);
                // Returning true marks this scale as consumed, so the next getScaleFactor is
                // relative to this event: a factor of 1.1 means 10 percent growth since the
                // previous callback, not since the pinch began.
                return true;
            }

        };
    }

    /**
     * Constructor to create JNI based view.
     * @param map The Map view.
     */
    public NMSMapViewNative(NMSMapView map) {
        super(map);
    }

    /**
     * The detectors and the touch tracker are created here, so onTouchEvent before init would hit
     * null fields; the view is registered as its own holder callback so surface events reach it.
     */
    private void initPrivate(NMSMapView view, Context context) {
        this.mScaleGestureDetector = new ScaleGestureDetector(context, getScaleGestureListener());
        this.mGestureDetector = new GestureDetectorCompat(context, getGestureListener());
        this.mCustomeGesture = new CustomGesture();

        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        view.getHolder().addCallback(view);
    }

    @Override
    public void init(NMSMapView view, Context context, NMSMapFragment mapFragment) {
        this.fragment = mapFragment;
        // The fragment is stored before NMSMap.start and detector setup, so zoom notifications
        // have a target.
        NMSMap.start(context);
        initPrivate(view, context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, even ones the gesture detector then consumes, so
        // pinches are tracked alongside taps.
        boolean retValue = this.mScaleGestureDetector.onTouchEvent(event);
        // When the gesture detector reports the event as handled, such as the second tap of a
        // double tap, CustomGesture never sees it, so no touch-down is forwarded for that tap.
        if(this.mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        this.mCustomeGesture.onTouchEvent(event);
        return retValue;
    }

    @Override
    public void finalize(){
        // The native object is destroyed first, then the camera listener is unregistered so the
        // watcher stops calling it.
        super.finalize();
        if (this.cameraListener != null)
            NMSCameraWatcher.removeListener(this.cameraListener);
    }

    /**
     * Native touch entry points take view coordinates in pixels, the event time and a pointer
     * index.
     */
    public native void ontouchdown(NMSMapView ref, float x, float y, long t, int i);
    public native void ontouchmove(NMSMapView ref, float x, float y, long t, int i);
    public native void ontouchup(NMSMapView ref, float x, float y, long t, int i);
    public native void onlongtouchdown(NMSMapView ref, float x, float y, long t, int i);
    public native void onlongtouchmove(NMSMapView ref, float x, float y, long t, int i);
    public native void onlongtouchup(NMSMapView ref, float x, float y, long t, int i);
    public native void onpinchstart(NMSMapView ref, float x, float y, long t, int i, float s);
    public native void onpinchchanged(NMSMapView ref, float x, float y, long t, int i, float s);
    public native void onpinchend(NMSMapView ref, float x, float y, long t, int i, float s);

    private native boolean moveToZoom(NMSMapView ref, float zoom, boolean animated);
    private native boolean moveToCameraPosition(NMSMapView ref, double lat, double lng, float zoom, boolean animated);
    public native boolean moveToLocation(NMSMapView ref, double lat, double lng, float zoom, boolean animated);
    private native NMSLocationCoordinate2D coordinateForPoint(NMSMapView ref, Point p);
    public native void addOverlay(NMSMapView ref, NMSOverlay ovr);
    public native void removeOverlay(NMSMapView ref, NMSOverlay ovr);
    private native void clearOverlays(NMSMapView ref);
    public native boolean zoomInAnimated(NMSMapView ref, boolean animated);
    public native boolean zoomOutAnimated(NMSMapView ref, boolean animated);
    private native boolean activate(NMSMapView ref);

    public native long create(NMSMapView ref);
    public native void destroy(NMSMapView ref);

    public native void create_view(NMSMapView ref, Surface surface);
    public native void destroy_view(NMSMapView ref, Surface surface);
    public native void resize_view(NMSMapView ref, Surface surface, int a, int b);
    private native NMSMapSettings getSettings(NMSMapView ref);
    /**
     * Settings cross as primitives and enums travel as ordinals, so reordering any of these enum
     * constants changes what the native side receives.
     */
    private native void setSettings(NMSMapView ref, int mapMode, int depthUnit, int speedUnit, int distanceUnit, int depthContoursDensity, boolean easyViewEnabled,
                                   int depthContours, boolean depthContoursAll, int depthAreas, int poolWaterLevel, int shallowDepthLimit,
                                   boolean seabedAreaEnabled, boolean fishingModeEnabled, int fishingAreaRangeLower, int fishingAreaRangeUpper);
    private native NMSCameraPosition getCamera(NMSMapView ref);
    private native int getGpsMode(NMSMapView ref);
    private native int setGpsMode(NMSMapView ref, int gpsMode);


    /**
     * Surface lifecycle events pass the holder's surface to the native view so it can be created,
     * resized to the given width and height, or released.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.create_view(this.ref, holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.resize_view(this.ref, holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.destroy_view(this.ref, holder.getSurface());
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    @Override
    public <T> long create(T ref) {
        return create(this.ref);
    }

    @Override
    public <T> void destroy(T ref) {
        destroy(this.ref);
    }

    @Override
    public void setOnCameraMove(NMSMapView.OnCameraMoveListener listener) {
        // The old listener is unregistered first, so at most one listener from this view is
        // registered at a time; passing null just clears it.
        if(this.cameraListener != null)
            NMSCameraWatcher.removeListener(this.cameraListener);
        this.cameraListener = listener;
        if(this.cameraListener != null)
            NMSCameraWatcher.addListener(this.cameraListener);
    }

    @Override
    public void setSettings(NMSMapSettingsEdit settings) {
        // Any null enum setting falls back to a default: the default map mode, meters, kilometers
        // per hour, kilometers and medium contour density.
        this.setSettings(this.ref,
                settings.getMapMode() == null ? NMSEnum.NMSMapMode.NMSMapModeDefault.ordinal() : settings.getMapMode().ordinal(),
                settings.getDepthUnit() == null ? NMSEnum.NMSDepthUnit.NMSDepthUnitMeters.ordinal() : settings.getDepthUnit().ordinal(),
                settings.getSpeedUnit() == null ? NMSEnum.NMSSpeedUnit.NMSSpeedUnitKPH.ordinal() : settings.getSpeedUnit().ordinal(),
                settings.getDistanceUnit() == null ? NMSEnum.NMSDistanceUnit.NMSDistanceUnitKilometers.ordinal() : settings.getDistanceUnit().ordinal(),
                settings.getDepthContoursDensity() == null ? NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityMedium.ordinal() : settings.getDepthContoursDensity().ordinal(),
                settings.isEasyViewEnabled(),
                settings.getDepthContours(),
                settings.isDepthContoursAll(),
                settings.getDepthAreas(),
                settings.getPoolWaterLevel(),
                settings.getShallowDepthLimit(),
                settings.isSeabedAreaEnabled(),
                settings.isFishingModeEnabled(),
                settings.getFishingAreaRangeLower(),
                settings.getFishingAreaRangeUpper());
    }

    @Override
    public NMSMapSettings getSettings() {
        return this.getSettings(this.ref);
    }

    @Override
    public NMSCameraPosition getCamera() {
        return this.getCamera(this.ref);
    }

    @Override
    public NMSEnum.NMSGPSMode getGpsMode() {
        // Native codes 0 to 4 map to the five modes in this order; any other value falls back to
        // NMSGPSModeUnlinked rather than failing.
        switch (this.getGpsMode(ref)) {
            case 0:
                return NMSEnum.NMSGPSMode.NMSGPSModeUnlinked;
            case 1:
                return NMSEnum.NMSGPSMode.NMSGPSModeNorthUp;
            case 2:
                return NMSEnum.NMSGPSMode.NMSGPSModeCompass;
            case 3:
                return NMSEnum.NMSGPSMode.NMSGPSModeCourseUp;
            case 4:
                return NMSEnum.NMSGPSMode.NMSGPSModeCourseUpUnlinked;
        }
        return NMSEnum.NMSGPSMode.NMSGPSModeUnlinked;
    }

    @Override
    public void setGpsMode(NMSEnum.NMSGPSMode value) {
        // Sends the enum ordinal, which matches getGpsMode's codes only while the enum declares
        // these modes in the same 0 to 4 order; value must be non-null.
        this.setGpsMode(this.ref, value.ordinal());
    }

    @Override
    public void addOverlay(NMSOverlay overlay) {
        this.addOverlay(this.ref, overlay);
    }

    @Override
    public void removeOverlay(NMSOverlay overlay) {
        this.removeOverlay(this.ref, overlay);
    }

    @Override
    public void clearOverlays() {
        this.clearOverlays(this.ref);
    }

    @Override
    public boolean activate() {
        return this.activate(this.ref);
    }

    @Override
    public boolean moveToZoom(float zoom, boolean animated) {
        return this.moveToZoom(this.ref, zoom, animated);
    }

    @Override
    public boolean moveToCameraPosition(NMSCameraPosition position, boolean animated) {
        // Only the target's latitude and longitude and the zoom are passed; position and its
        // target must be non-null.
        return this.moveToCameraPosition(this.ref, position.getTarget().getLatitude(), position.getTarget().getLongitude(), position.getZoom(), animated);
    }

    @Override
    public boolean moveToLocation(NMSLocationCoordinate2D location, float zoom, boolean animated) {
        return this.moveToLocation(this.ref, location.getLatitude(), location.getLongitude(), zoom, animated);
    }

    @Override
    public NMSLocationCoordinate2D coordinateForPoint(Point point) {
        return this.coordinateForPoint(this.ref, point);
    }

    @Override
    public boolean zoomOutAnimated(boolean animated) {
        // The native zoom runs first, then onChangeView lets a visible download view react to the
        // new zoom; the native result is returned unchanged.
        boolean result = this.zoomOutAnimated(this.ref, animated);
        onChangeView();
        return result;
    }

    @Override
    public boolean zoomInAnimated(boolean animated) {
        boolean result = this.zoomInAnimated(this.ref, animated);
        onChangeView();
        return result;
    }
    private void onChangeView(){
        // The download view is notified only while it is visible.
        if(this.fragment.getDownloadMapView().getVisibility() == View.VISIBLE){
            this.fragment.getDownloadMapView().onZoomChanged();
        }
    }

    @Override
    public CGRect getSelectedRect() {
        // The selection rectangle comes from the fragment's download view, not from native code.
        return this.fragment.getDownloadMapView().getSelectedRect();
    }

    /**
     * Both download methods only delegate to the fragment, so init must have stored it.
     */
    public void showDownload() {
        this.fragment.showDownload();
    }

    public void hideDownload() {
        this.fragment.hideDownload();
    }

}
