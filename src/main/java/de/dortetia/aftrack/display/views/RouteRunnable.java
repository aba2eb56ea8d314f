/*
 * Background task that posts a string to the handler as message 1. Mode 0 posts the map's
 * point-of-interest description for DockView.scratchLocation, or an empty string with no map view.
 * Other modes ask the BRouter service for a foot route from that location to a point a hair away.
 * The returned JSON track is written to brouterwpt.json, and the messages extracted from it are
 * posted. The posted text stays empty if the routing app check fails, there is no service, the
 * service returns null or a call throws.
 */
package de.dortetia.aftrack.display.views;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import btools.routingapp.IBRouterService;

import app.engine.BRouterHelper;
import app.engine.GeoUtils;
import app.track.RouteManager;
import app.ui.TrackHandler;
import de.dortetia.aftrack.display.MapFragmentBase;
import util.StringUtils;
import app.paths.AppPaths;
import app.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class RouteRunnable implements Runnable {

	public final Handler handler;
	public final int mode;

	/**
	 * The TrackHandler is kept as a plain Handler; only obtainMessage is used on it.
	 */
	public RouteRunnable(int mode, TrackHandler handler) {
		this.handler=handler;
		this.mode=mode;
	}
	@Override
	public void run() {
		switch(mode) {
		case 0:
			String description = "";
			if (MapFragmentBase.mapView != null) {

				Location nfPosition = DockView.scratchLocation; 					
				description = MapFragmentBase.mapView.getPoiDescription(nfPosition.getLatitude(), nfPosition
						.getLongitude(), true);
			}
			// sendToTarget delivers the description on the handler's thread, so the caller can
			// update views there.
			handler.obtainMessage(1, description).sendToTarget();
			break;
		default:
			String message="";
			Location locationForRouting =DockView.scratchLocation;


			// only route when the routing app check passes
			if (BRouterHelper.checkRoutingAppVersion(RouteManager.appContext)) {
				Objects.toString(locationForRouting);
				IBRouterService mBRouterService = RouteManager.getRoutingService();
				if ( mBRouterService != null) {
					long startTime=System.currentTimeMillis();
					
						// a second point a tiny step away, so the route request has a start and an end
						double[] lats = new double[] { locationForRouting.getLatitude(), locationForRouting.getLatitude()+0.000000001 };
						double[] lons = new double[] { locationForRouting.getLongitude(), locationForRouting.getLongitude()+0.000000001 };

						Bundle params = new Bundle();
						// These params request a shortest rather than fast route, the foot
						// profile, a JSON track and no turn instructions.
						params.putDoubleArray("lats", lats);
						params.putDoubleArray("lons", lons);
						params.putString("fast", "0");
						params.putString("v", "foot");
						params.putString("trackFormat", "json");
						params.putString("turnInstructionFormat", "none");
						ArrayList<String> waypoints = new ArrayList<>();
						File file = new File(StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "brouterwpt.json"));
						// mkdir creates only the last directory level, so the data directory's own
						// parent must already exist.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdir();
						}
						// The old file is removed before the request, so a failed or empty result
						// leaves no track from an earlier run.
						file.delete();
						HashMap rtMap = GeoUtils.cache;
						IBRouterService service = RouteManager.getRoutingService();
						if (service != null) {

							try {
								String track = service.getTrackFromParams(params);
								if (track == null) {
									file.exists();
								} else {
									FileUtils.writeText(file, track);
									message = BRouterHelper.extractMessages(track);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						long endTime=System.currentTimeMillis();
				}
			} 

	// Reached for every non-zero mode, so the handler always gets a reply, even when routing was
	// skipped.
	handler.obtainMessage(1, message).sendToTarget();
}
}
}
