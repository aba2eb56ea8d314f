/*
 * Relays camera moves to registered OnCameraMoveListeners. onCameraMoveEvent turns latitude,
 * longitude, zoom and bearing into an NMSCameraPosition and wraps it in a CameraEvent. The shared
 * NMSWatcher then runs the single MoveExecutor for each listener, which unwraps the position and
 * calls onCameraChange. All state is static, so one listener set serves the whole process.
 */
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.core.listen.NMSWatcher.NMSAbstractListener;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSCameraWatcher {

	private static NMSWatcher<NMSMapView.OnCameraMoveListener, MoveExecutor> cameraWatcher = new NMSWatcher<NMSMapView.OnCameraMoveListener, MoveExecutor>();
	private static MoveExecutor scExecutor = new MoveExecutor();


	public static class MoveExecutor extends Executor {

		@Override
		public void processEvent(NMSAbstractListener listener, Object data) {
			// The cast holds because this watcher is only notified from onCameraMoveEvent, which
			// always passes a CameraEvent.
			CameraEvent event = (CameraEvent)data;
			((NMSMapView.OnCameraMoveListener)listener).onCameraChange(event.position);
		}

	}

	public static class CameraEvent {
		NMSCameraPosition position;
		public CameraEvent (NMSCameraPosition n) {
			position = n;
		}
	}

	public static void addListener(NMSMapView.OnCameraMoveListener l) {
		cameraWatcher.addListener(l);
	}

	public static void removeListener(NMSMapView.OnCameraMoveListener l) {
		cameraWatcher.removeListener(l);
	}

	public static void onCameraMoveEvent(double lat, double lon, float zoom, double bearing) {
		cameraWatcher.notifyChanged(scExecutor, new CameraEvent(NMSCameraPosition.cameraWithTarget(new NMSLocationCoordinate2D(lat,lon),zoom,bearing)));
	}
}
