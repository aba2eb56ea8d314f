/*
 * Turns GestureDetector callbacks into map actions for one of two targets picked at construction:
 * a BrinotorMapFragment in mode 0 or a MapView in mode 1. In mode 0, scrolls and taps go first to
 * the track overlay, then taps go to each layer, and a long press opens the info panel for the
 * pressed geographic point. In mode 1, a double tap toggles the centre mode, a horizontal fling
 * switches tabs, a long press is replayed as a tap, and a tap reaches the layers or, in
 * calibration view, opens an edit dialog for the hit point. Shared static state in AFTrack and
 * MapFragmentBase drives both modes.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import app.ui.DialogClickHandler;
import app.ui.MapLanguageClickListener;
import app.log.GeoPoint;
import app.log.GeoPoint4;
import app.handlers.TaskHandler;

import app.map5.CalibrationOverlay;
import app.overlay2.OverlayBase;
import app.track.MapPoint;
import util.StringUtils;
import util.TileMath;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * MapGestureListener implementation for new map
 */
public  final  class MapGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * 0: BrinotorMapFragment
     * otherwise: MapView
     */
    public int mode;
    /**
     * Either a BrinotorMapFragment (mode 0) or a MapView (mode 1). Each callback casts by mode,
     * so mode and target type must match.
     */
    public final Object target;

    public MapGestureListener(BrinotorMapFragment target) {
        this.mode = 0;
        this.target = target;
    }

    public MapGestureListener(MapView target) {
        this.mode = 1;
        this.target = target;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        switch (mode) {
            case 0:
                return false;
            case 1:
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        switch (mode) {
            case 0:
                return false;
            default:
                // Acts only when the second tap's finger lifts, and cancels the pending long-press
                // task so the same touch does not also count as a long press.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    MapView mapView = (MapView) target;
                    String track = AFTrack.currentTrackName;
                    if (!MapFragmentBase.lockComplete) {
                        mapView.handler.removeCallbacks(mapView.longPressTask);
                        if (mapView.doubleTapEnabled) {
                            // Toggles the centre type. From 0 with a non-zero latE6, it saves the
                            // view's position into the static centre and switches to 7; from any
                            // other state, it restores that saved centre and returns to 0.
                            if (mapView.mapCenterType == 0 && mapView.latE6 != 0) {
                                mapView.mapCenterType = 7;
                                MapView.centerLatE6 = mapView.latE6;
                                MapView.centerLonE6 = mapView.lonE6;
                            } else {
                                mapView.mapCenterType = 0;
                                mapView.latE6 = MapView.centerLatE6;
                                mapView.lonE6 = MapView.centerLonE6;
                            }
                            // The fragment is told the new type before the view redraws.
                            AFTrack.mapFragment.setMapCenterType(mapView.mapCenterType);
                            mapView.invalidate();
                            return true;
                        }
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        switch (mode) {
            case 0:
                return false;
            case 1:
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        AFTrack mainActivity;
        switch (mode) {
            case 0:
                return false;
            default:
                MapView mapView = (MapView) target;
                // A fling counts only on a locked map and only when the finger moved at most 100
                // pixels vertically; a null start or end event is ignored.
                if (!mapView.getLock() || e1 == null || e2 == null || Math.abs(e1.getY() - e2.getY()) > 100.0f) {
                    return false;
                }
                Context ctx = mapView.appContext;
                if (ctx == null) {
                    return false;
                }
                // More than 60 pixels rightward with horizontal speed dominant steps to the next
                // tab, and more than 60 leftward steps back. For example, x from 100 to 200 with
                // velocityX 900 and velocityY 100 gives stepTab(1), and 200 to 100 gives
                // stepTab(-1). appContext must be the AFTrack activity for the cast.
                if (e2.getX() - e1.getX() <= 60.0f || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    if (e1.getX() - e2.getX() <= 60.0f || Math.abs(velocityX) <= Math.abs(velocityY)) {
                        return false;
                    }
                    mainActivity = ((AFTrack) ctx);
                    mainActivity.stepTab(-1);
                    return true;
                }
                mainActivity = ((AFTrack) ctx);
                mainActivity.stepTab(1);
                return true;
        }
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        switch (mode) {
            case 0:
                BrinotorMapFragment mapView = (BrinotorMapFragment) target;
                String track = AFTrack.currentTrackName;
                if (!MapFragmentBase.lockComplete && MapFragmentBase.getMapMode() == 0) {
                    // The press proceeds when either 6-pixel distance test against touchStartX
                    // holds; otherwise it opens nothing.
                    if (!(Math.abs(mapView.touchStartX - e.getX()) > 6.0f) || !(Math.abs(mapView.touchStartX - e.getY()) > 6.0f)) {
                        int viewWidth = mapView.viewWidth;
                        int halfSourceX = viewWidth / 2;
                        int halfSourceY = mapView.viewHeight / 2;
                        // Undoes the default scale about the view centre: x / (sx*sy), shifted by
                        // half the width minus the scaled half width. For example, with width
                        // 1000, sx 2 and sy 1, x 700 gives 350 + (500 - 250) = 600, while the
                        // centre 500 maps to itself.
                        float destX = e.getX() / mapView.defaultScaleX / mapView.defaultScaleY + (((float) halfSourceX) - viewWidth / (mapView.defaultScaleX * 2.0f * mapView.defaultScaleY));
                        float destY = e.getY() / mapView.defaultScaleX / mapView.defaultScaleY + (((float) halfSourceY) - mapView.viewHeight / (2.0f * mapView.defaultScaleX * mapView.defaultScaleY));
                        // Rotates about the view centre by 0 degrees, so cos is 1, sin is 0, and
                        // sourceX and sourceY equal destX and destY.
                        float sourceX = (float) (halfSourceX + ((double) (destX - halfSourceX)) * Math.cos(Math.toRadians(0.0d)) + ((double) (destY - halfSourceY)) * Math.sin(Math.toRadians(0.0d)));
                        float sourceY = (float) (halfSourceY + ((double) (destX - halfSourceX)) * (-Math.sin(Math.toRadians(0.0d))) + ((double) (destY - halfSourceY)) * Math.cos(Math.toRadians(0.0d)));
                        // The unscaled view point is projected to a geographic point, whose E6
                        // fields go through StringUtils.scaleValue with factor 1E06 to give the
                        // latitude and longitude sent to the info panel.
                        GeoPoint pt = MapFragmentBase.getProjection().screenToGeo(sourceX, sourceY);
                        double lat = StringUtils.scaleValue(pt.latE6, pt.latE6, pt.latE6, pt.latE6, 1E06);
                        double lon = StringUtils.scaleValue(pt.lonE6, pt.lonE6, pt.lonE6, pt.lonE6, 1E06);
                        AFTrack.mapFragment.showInfoPanel(lat, lon);
                        return;
                    }
                    return;
                }
                return;
            default:

                MapView view = (MapView) target;

                // A long press is replayed as a single tap unless the view is in touch state 1
                // with the finger off the down point on both axes. For example, with touch state
                // 1, down at (100,200) and press at (100,250), x matches, so the tap is handled.
                if (view.touchState != 1 || view.touchDownX == (int) e.getX() || view.touchDownY == (int) e.getY()) {
                    view.handleSingleTap(e);
                }
                return;
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        switch (mode) {
            case 0:
                BrinotorMapFragment mapView = (BrinotorMapFragment) target;
                OverlayBase trackOverlay = mapView.trackOverlay;
                // The scroll reaches only the track overlay; when the overlay consumes the move,
                // centre mode and every pan offset return to zero, in the fragment and in the
                // camera controller.
                if (trackOverlay == null || !trackOverlay.onTouchEvent(e2)) {
                    return false;
                }
                MapFragmentBase.centerMode = 0;
                mapView.panOffsetX = 0;
                mapView.panOffsetY = 0;
                mapView.cameraController.setOffset(0, 0);
                return true;
            default:
                // Mode 1 never consumes a scroll.
                return false;

        }

    }

    @Override
    public final void onShowPress(MotionEvent e) {

    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        switch (mode) {
            case 0:
                return false;
            case 1:
                break;
        }
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {

        switch (mode) {
            case 0:
                BrinotorMapFragment mapView = (BrinotorMapFragment) target;
                if (mapView.mapReady) {
                    OverlayBase trackOverlay = mapView.trackOverlay;
                    if (trackOverlay != null && trackOverlay.onTouchEvent(e)) {
                        MapFragmentBase.centerMode = 0;
                        mapView.panOffsetX = 0;
                        mapView.panOffsetY = 0;
                        mapView.cameraController.setOffset(0, 0);
                        return true;
                    }
                    // Calls onTapEvent on each layer in order and stops at the first that consumes
                    // the tap while centre mode is 0. With centre mode non-zero the condition
                    // short-circuits, so no layer sees the tap and the method returns false once
                    // the iterator ends.
                    Iterator it2 = AFTrack.mapFragment.layerViews.iterator();
                    OverlayBase layer;
                    do {
                        if (!it2.hasNext()) {
                            return false;
                        }
                        layer = (OverlayBase) it2.next();
                    } while (MapFragmentBase.centerMode != 0 || !layer.onTapEvent(e, AFTrack.mapFragment));
                    MapFragmentBase.centerMode = 0;
                    mapView.panOffsetX = 0;
                    mapView.panOffsetY = 0;
                    // Here the offset reset goes to the shared projection rather than to the
                    // camera controller used for the track overlay.
                    MapFragmentBase.getProjection().setOffset(mapView.panOffsetX, mapView.panOffsetY);
                    return true;
                }
                return false;
            default:
                MapView view = (MapView) target;
                String track = AFTrack.currentTrackName;
                if (!MapFragmentBase.lockComplete) {
                    OverlayBase overlay = MapFragmentBase.mapContainer;
                    // Outside calibration view (viewMode 13 with a mapContainer), taps go to the
                    // layers, and the first layer to consume one also cancels the pending long
                    // press.
                    if (view.viewMode != 13 || overlay == null) {
                        Iterator it3 = AFTrack.mapFragment.layerViews.iterator();
                        while (it3.hasNext()) {
                            if (((OverlayBase) it3.next()).onTapEvent(e, AFTrack.mapFragment)) {
                                view.handler.removeCallbacks(view.longPressTask);
                                return true;
                            }
                        }
                        // No layer took the tap, so message 113 goes to AFTrack.aisCallback.
                        Message.obtain(AFTrack.aisCallback, 113).sendToTarget();
                        return false;
                    }
                    // mapContainer must be a CalibrationOverlay in view mode 13 for this cast.
                    CalibrationOverlay overlay2 = (CalibrationOverlay) overlay;
                    Rect r = new Rect();
                    // The hit box is 50 by 50 pixels, centred on the tap.
                    r.set((int) e.getX() - 25, (int) e.getY() - 25, (int) e.getX() + 25, (int) e.getY() + 25);
                    int mapWidth = view.getWidth();
                    int mapHeight = view.getHeight();
                    // Point coordinates are relative to the view centre shifted by the overlay
                    // offset. For example, width 800 and offsetX 100 give centerX 300, so a point
                    // at x 50 lands at 350, inside the 335 to 385 box from a tap at 360.
                    int centerX = (mapWidth / 2) - overlay2.offsetX;
                    int centerY = (mapHeight / 2) - overlay2.offsetY;
                    // index counts the points checked so far, so it is the hit point's position in
                    // points for the delete button.
                    int index = 0;
                    for (MapPoint p : (ArrayList<MapPoint>) overlay2.points) {
                        int pointX = p.point.x + centerX;
                        int pointY = p.point.y + centerY;
                        if (r.contains(pointX, pointY)) {
                            Activity activity = overlay2.fragment.getActivity();
                            // Replaces the shared TileMath handler with one bound to this overlay
                            // before the dialog opens.
                            TileMath.handler = new TaskHandler(15, overlay2);
                            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                            dialogBuilder.setCancelable(true);

                            Point p2 = p.point;
                            dialogBuilder.setTitle("Map " + p2.x + "," + p2.y);
                            View entryView = factory.inflate(R.layout.dialog_position_entry, null);
                            entryView.setMinimumWidth(350);
                            dialogBuilder.setView(entryView);

                            dialogBuilder.setView(entryView);
                            dialogBuilder.create();
                            // Starts from the saved poseditformat preference, or 0 when it is
                            // unset.
                            TileMath.coordFormat = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("poseditformat", 0);
                            final EditText editLat = (EditText) entryView.findViewById(R.id.lat_edit);
                            final EditText editLon = (EditText) entryView.findViewById(R.id.lon_edit);
                            final EditText editElev = (EditText) entryView.findViewById(R.id.alt_edit);
                            TextView latView = (TextView) entryView.findViewById(R.id.lat_view);
                            TextView lonView = (TextView) entryView.findViewById(R.id.lon_view);
                            View eleView = (TextView) entryView.findViewById(R.id.alt_view);
                            // Calibration points have no elevation, so both elevation views are
                            // GONE.
                            editElev.setVisibility(View.GONE);
                            eleView.setVisibility(View.GONE);
                            GeoPoint4 ll = p.position;
                            String latlon[] = TileMath.formatCoordinates(TileMath.coordFormat, ll.latitude, ll.longitude);

                            editLat.setText(latlon[0]);
                            editLon.setText(latlon[1]);
                            // A formatted latitude of "--" means the point cannot be shown in that
                            // format, so the dialog falls back to format 0 and refills both
                            // fields.
                            if (editLat.getText().toString().trim().equals("--")) {
                                ((TextView) entryView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
                                TileMath.coordFormat = 0;
                                String[] latlon2 = TileMath.formatCoordinates(0, ll.latitude, ll.longitude);

                                editLat.setText(latlon2[0]);
                                editLon.setText(latlon2[1]);
                            }
                            // Formats 4 and 5 use one grid field, so the second label goes
                            // INVISIBLE and its edit GONE. Format 3 uses X and Y labels;
                            // all others use Lat and Lon.
                            int eposformat = TileMath.coordFormat;
                            if (eposformat != 3) {
                                if (eposformat == 4 || eposformat == 5) {
                                    latView.setText("Grid");
                                    lonView.setVisibility(View.INVISIBLE);
                                    editLon.setVisibility(View.GONE);
                                }
                                else {
                                    lonView.setVisibility(View.VISIBLE);
                                    editLon.setVisibility(View.VISIBLE);
                                    latView.setText("Lat:");
                                    lonView.setText("Lon:");
                                }
                            }
                            else {
                                lonView.setVisibility(View.VISIBLE);
                                editLon.setVisibility(View.VISIBLE);
                                latView.setText("X");
                                lonView.setText("Y");
                            }

                            // The spinner starts at the format actually used, including the
                            // fallback to 0.
                            Spinner coordSelect = (Spinner) entryView.findViewById(R.id.wpt_pos_format);
                            coordSelect.setOnItemSelectedListener(new CoordFormatListener2(lonView, editLon, latView, editLat, entryView, coordSelect, p));

                            coordSelect.setSelection(TileMath.coordFormat);
                            ((TextView) entryView.findViewById(R.id.validate_loc)).setText("");
                            // OK, Delete and Cancel are wired to handlers given this point, its
                            // index in points, and the fixed codes 1 and 5.
                            dialogBuilder.setPositiveButton(R.string.ok, new DialogClickHandler(editLat, editLon, p, editElev, entryView, 1));

                            dialogBuilder.setNeutralButton(R.string.delete, new MessageDialogClickListener(index));
                            dialogBuilder.setNegativeButton(R.string.cancel, new MapLanguageClickListener(5));
                            dialogBuilder.create().show();
                            // Only the first calibration point inside the hit box opens a dialog.
                            break;
                        }
                        index++;
                    }
                }
                // Reached after the calibration search as well, so mode 1 returns false whether or
                // not a dialog opened.
                return false;
        }


    }

    public MapGestureListener(MapView view, int mode) {
        this(view);
        this.mode = 1;
    }

    public MapGestureListener(BrinotorMapFragment target, int mode) {
        this(target);
        this.mode = 0;
    }
}
