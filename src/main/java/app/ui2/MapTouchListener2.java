/*
 * Drives one map gesture through the shared MapFragmentBase.centerMode. It is 1 after a down
 * (pan), 2 once a second finger lands more than 10 px from the first, and 0 after release. In pan
 * mode each move offsets the camera by the travel since the down. In two-finger mode, the angle
 * between the fingers updates pendingScale when orientationMode is 3. On release, the coordinate
 * under the screen center becomes the stored center. Events not consumed earlier go to the track
 * overlay and then the gesture detector.
 */
package app.ui2;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.DockView;
import app.log.GeoPoint;

/** Touch-Steuerung der Brinotor-Karte: Verschieben, Drehen mit zwei Fingern und Weitergabe an Overlay und Gestenerkennung. */
public final class MapTouchListener2 implements View.OnTouchListener {

    public final BrinotorMapFragment mapFragment;
    public final NMSMapView mapView;

    public MapTouchListener2(BrinotorMapFragment mapFragment, NMSMapView mapView) {
        this.mapFragment = mapFragment;
        this.mapView = mapView;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            MapFragmentBase.centerMode = 1;
            mapFragment.touchStartX = (int) event.getX();
            mapFragment.touchStartY = (int) event.getY();
        }
        // ACTION_POINTER_DOWN must be compared with the masked action, since getAction also
        // carries the pointer index for a second finger.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (event.getPointerCount() < 2)
                return false;
            // Despite their names, rotationLast and tiltLast keep the first finger's x and y, and
            // pinchLastDistance and rotationStart keep the second's; the rotation math below
            // relies on this layout.
            mapFragment.rotationLast = event.getX(0);
            mapFragment.tiltLast = event.getY(0);
            mapFragment.pinchLastDistance = event.getX(1);
            mapFragment.rotationStart = event.getY(1);
            float dx = mapFragment.rotationLast - mapFragment.pinchLastDistance;
            float dy = mapFragment.tiltLast - mapFragment.rotationStart;
            // Fingers at (100,100) and (130,140) are 50 px apart, so the gesture enters two-finger
            // mode.
            mapFragment.pinchStartDistance = (float) Math.sqrt(dx * dx + dy * dy);
            if (mapFragment.pinchStartDistance > 10.0f) {
                MapFragmentBase.centerMode = 2;
            }
            String currentTrackName = AFTrack.currentTrackName;
            // gestureDistance keeps pendingScale as it was when the second finger landed; the
            // rotation is added to this base.
            mapFragment.gestureDistance = MapFragmentBase.pendingScale;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (MapFragmentBase.centerMode == 1) {
                mapView.getCamera().getTarget();

                // With a rotation of 0, panOffsetX and panOffsetY reduce to the plain x and y travel. A down at
                // (100,200) moved to (130,180) gives 30 and -20.
                mapFragment.panOffsetX = (int) (Math.sin(Math.toRadians(0.0))
                        * (event.getY() - mapFragment.touchStartY))
                        + (int) (Math.cos(Math.toRadians(0.0))
                        * (event.getX() - mapFragment.touchStartX));
                mapFragment.panOffsetY = (int) (Math.cos(Math.toRadians(0.0))
                        * (event.getY() - mapFragment.touchStartY))
                        - (int) (Math.sin(Math.toRadians(0.0))
                        * (event.getX() - mapFragment.touchStartX));

                // Within 4 dp of the down point (8 px at density 2) in map mode 0, the move goes
                // to the gesture detector and the camera is not touched.
                if (MapFragmentBase.getMapMode() == 0
                        && Math.abs(mapFragment.panOffsetX) < (4 * Resources.getSystem().getDisplayMetrics().density)
                        && Math.abs(mapFragment.panOffsetY) < (4 * Resources.getSystem().getDisplayMetrics().density)) {
                    return mapFragment.gestureDetector.onTouchEvent(event);
                }

                // The center type is set to 7 and applied the first time a pan moves the map;
                // later moves find it already set.
                if (MapFragmentBase.getCenterType() != 7) {
                    mapFragment.setCenterType(7);
                    mapFragment.applyCenterType(MapFragmentBase.getCenterType());
                }
                Point centerPoint = mapFragment.getMapCenterPoint();
                mapView.coordinateForPoint(centerPoint);
                // The offset is the total travel since the down, not the step since the last move.
                mapFragment.cameraController.setOffset(mapFragment.panOffsetX, mapFragment.panOffsetY);

                GeoPoint geo = MapFragmentBase.getProjection().screenToGeo(centerPoint.x, centerPoint.y);
                // Longitudes past 180 degrees are wrapped: 190000000 microdegrees becomes
                // -170000000.
                if (geo.lonE6 > 180 * 1e6) {
                    geo.latE6 = geo.latE6;
                    geo.lonE6 = geo.lonE6 - 360 * 1000000;
                }

                DockView.updateGpsText(geo);
                MapFragmentBase.resetLayerRotation();
            } else if (MapFragmentBase.centerMode == 2) {
                // Here gestureStartX/Y hold the first finger and tiltStart/tiltDelta the second,
                // as current positions compared with those saved at pointer down.
                if (event.getPointerCount() > 1) {
                    mapFragment.gestureStartX = event.getX(0);
                    mapFragment.gestureStartY = event.getY(0);
                    mapFragment.tiltStart = event.getX(1);
                    mapFragment.tiltDelta = event.getY(1);

                    float dx = mapFragment.gestureStartX - mapFragment.tiltStart;
                    float dy = mapFragment.gestureStartY - mapFragment.tiltDelta;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    if (distance > 10.0f) {
                        // The finger distance relative to the start must stay between half and
                        // double: going from 50 px to 120 px gives 2.4, and the event is consumed
                        // without effect.
                        float s = distance / mapFragment.pinchStartDistance;
                        if (s < 0.5 || s > 2.0f)
                            return true;

                        String currentTrackName = AFTrack.currentTrackName;
                        if (MapFragmentBase.orientationMode == 3) {
                            float angle2 = (float) Math.atan2((mapFragment.rotationStart - mapFragment.tiltLast),
                                    (mapFragment.pinchLastDistance - mapFragment.rotationLast));
                            float angle1 = (float) Math.atan2((mapFragment.tiltDelta - mapFragment.gestureStartY),
                                    (mapFragment.tiltStart - mapFragment.gestureStartX));
                            // Java's % keeps the sign, so the difference is then brought into -180
                            // to 180: a start angle of 170° and a current one of -170° give 340,
                            // which is reduced to -20.
                            float angleDiff = (float) (Math.toDegrees(angle2 - angle1)) % 360;
                            if (angleDiff < -180)
                                angleDiff += 360;
                            if (angleDiff > 180)
                                angleDiff -= 360;
                            MapFragmentBase.pendingScale = mapFragment.gestureDistance + angleDiff;
                        }
                    }
                    // Any two-finger move in this mode is consumed here and never reaches the
                    // overlay or the gesture detector.
                    return true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Point centerPoint = mapFragment.getMapCenterPoint();
            // The center coordinate is read while the pan offset is still applied, so it is the
            // point the user panned to; only then is the offset cleared.
            NMSLocationCoordinate2D pos = mapView.coordinateForPoint(centerPoint);

            MapFragmentBase.centerMode = 0;
            mapFragment.panOffsetX = 0;
            mapFragment.panOffsetY = 0;
            mapFragment.cameraController.setOffset(mapFragment.panOffsetX, mapFragment.panOffsetY);
            MapFragmentBase.centerLatE6 = (int) (pos.getLatitude() * 1e6);
            MapFragmentBase.centerLonE6 = (int) (pos.getLongitude() * 1e6);
            mapFragment.position.setLatitude(pos.getLatitude());
            mapFragment.position.setLongitude(pos.getLongitude());
            mapFragment.cameraController.setCenterAndZoom(MapFragmentBase.centerLatE6, MapFragmentBase.centerLonE6, mapFragment.intZoom);
        }

        // If the track overlay consumes the event, any pan in progress is dropped and the camera
        // offset is reset.
        if (mapFragment.trackOverlay != null && mapFragment.trackOverlay.onTouchEvent(event)) {
            MapFragmentBase.centerMode = 0;
            mapFragment.panOffsetX = 0;
            mapFragment.panOffsetY = 0;
            mapFragment.cameraController.setOffset(mapFragment.panOffsetX, mapFragment.panOffsetY);
            return true;
        }
        return mapFragment.gestureDetector.onTouchEvent(event);
    }
}
