package app.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import app.engine.BRouterHelper;
import app.engine.RouteStats;
import app.files.FileUtils;
import app.overlay.RouteConfig;
import app.overlay.SessionState;
import app.paths.AppPaths;
import app.ui2.ReverseRouteListener;
import app.ui2.RouteResampleThread;
import app.ui2.WaypointGroupFragment;
import btools.routingapp.IBRouterService;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import de.dortetia.aftrack.StartApp;

/** Jobs W7-W10 (issue 11): routes from waypoints, reverse, export, auto-routing, following, areas. */
@RunWith(RobolectricTestRunner.class)
public class RoutesAreasTest extends WaypointsJobsBase {
	void threeWaypointGroup() {
		newGroup();
		WaypointManager.addWaypoint("R1", 54.30, 10.10, null);
		WaypointManager.addWaypoint("R2", 54.31, 10.10, null);
		WaypointManager.addWaypoint("R3", 54.31, 10.12, null);
	}

	/** W7: a route is made from a group of three waypoints, reversed and exported as GPX. */
	@Test
	public void routeFromWaypointsReverseExport() throws Exception {
		startManagers();
		threeWaypointGroup();
		WaypointGroupFragment.importRoute((int) WaypointManager.currentGroupIndex);
		int index = (int) RouteManager.lastRouteSelection;
		TrackStatistics route = RouteManager.getRouteAt(index);
		RouteManager.routeDb.L(route, 0, false);
		assertEquals(3, route.points.size());
		new ReverseRouteListener(null, index).onClick(NO_DIALOG, DialogInterface.BUTTON_POSITIVE);
		TrackStatistics stored = RouteManager.routeDb.K(route.startMillis);
		RouteManager.routeDb.L(stored, 0, false);
		assertEquals(54.31, stored.points.get(0).latitude, 1e-6);
		assertEquals(10.12, stored.points.get(0).longitude, 1e-6);
		assertEquals(10.10, stored.points.get(2).longitude, 1e-6);
		File out = new File(dir, "export/route.gpx");
		RouteManager.exportRoute(0, 0, out.getPath());
		String gpx = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(gpx, gpx.indexOf("lon=\"10.12") >= 0 && gpx.indexOf("lon=\"10.12") < gpx.indexOf("lon=\"10.10"));
	}

	/** W8: the route is routed through the routing app's service (its engine) and stored as a new route. */
	@Test
	public void autoRouteThroughRoutingService() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "btools.routingapp";
		info.versionCode = 50;
		shadowOf(app.getPackageManager()).installPackage(info);
		String segments = AppPaths.brouterDir + "segments4/";
		new File(segments).mkdirs();
		IBRouterService.Stub engine = new IBRouterService.Stub() {
			@Override
			public String getTrackFromParams(Bundle params) {
				return BRouterHelper.processRouting(params, segments);
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("btools.routingapp", "btools.routingapp.BRouterService"), engine);
		startManagers();
		threeWaypointGroup();
		WaypointGroupFragment.importRoute((int) WaypointManager.currentGroupIndex);
		int count = RouteManager.routes.size();
		new RouteResampleThread(RouteManager.lastRouteSelection, 2, true, new Handler(Looper.getMainLooper())).run();
		assertEquals(count + 1, RouteManager.routes.size());
		TrackStatistics routed = RouteManager.getCurrentRoute();
		assertTrue(routed.trackName.startsWith("BR_"));
		assertTrue(routed.points.size() > 10);
	}

	/**
	 * W8 online routers: BRouterHttpThread and OsrmRouteThread use fixed addresses in the code (brouter.de,
	 * routing.openstreetmap.de), no setting; their answers are fed to the app's parsers, which store the routes.
	 */
	@Test
	public void onlineRouterAnswersStoredAsRoutes() throws Exception {
		startManagers();
		BRouterHelper.routeStore = RouteManager.routeDb;
		String geojson = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"brouter\","
				+ "\"total-time\":\"600\",\"total-energy\":\"0\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":"
				+ "[[10.1,54.3,3],[10.1,54.305,4],[10.11,54.31,5]]}}]}";
		SessionState session = new SessionState();
		ArrayList points = new ArrayList();
		assertTrue(BRouterHelper.parseTrackData(geojson, points, session, new RouteStats(), "json"));
		assertEquals(3, session.history.size());
		RouteConfig config = new RouteConfig();
		long id = BRouterHelper.routeTrack(new ArrayList(session.history), config, "BRouter", 0L, 0d, session.summary,
				BRouterHelper.routeStore, new RouteStats());
		assertTrue(id > 0);
		assertEquals(3, RouteManager.routeDb.K(id).pointCount);

		String osrm = "{\"code\":\"Ok\",\"routes\":[{\"duration\":300,\"legs\":[{\"steps\":[{\"geometry\":\"_nljI_ts|@g^?g^o}@\"}]}]}]}";
		long osrmId = FileUtils.parseRoute(osrm, 2, RouteManager.routeDb);
		TrackStatistics stored = RouteManager.routeDb.K(osrmId);
		RouteManager.routeDb.L(stored, 0, false);
		assertEquals(3, stored.points.size());
		assertEquals(54.31, stored.points.get(2).latitude, 1e-6);
		assertEquals(10.11, stored.points.get(2).longitude, 1e-6);
	}

	/** W9: following a route with fixes fed moves the target on to the next route point. */
	@Test
	public void followRouteAdvancesNextPoint() throws Exception {
		startManagers();
		threeWaypointGroup();
		WaypointGroupFragment.importRoute((int) WaypointManager.currentGroupIndex);
		RouteManager.loadRoute(RouteManager.lastRouteSelection);
		startGps();
		fix(54.2995, 10.10, 2f, 0f);
		AFTrack.followPosition = true;
		RouteManager.resetState();
		RouteManager.updateNearestPoint(0);
		int first = RouteManager.currentPointIndex;
		for (int i = 0; i <= 10; i++) fix(54.30 + i * 0.001, 10.10, 2f, 0f);
		assertTrue(RouteManager.currentPointIndex > first);
	}

	/** W10: from the main activity an area is imported from KML; the area panel over the map shows its size. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w411dp-h891dp-xxhdpi")
	public void areaImportedFromKmlShowsSize() throws Exception {
		java.util.List<android.app.Activity> chain = StartApp.start("", "", "", 8);
		android.app.Activity main = chain.get(chain.size() - 1);
		assertTrue(main instanceof AFTrack);
		idle(500);
		File kml = write(dir, "area.kml", "<?xml version=\"1.0\"?><kml><Document><Placemark><name>Field</name><Polygon><outerBoundaryIs><LinearRing>"
				+ "<coordinates>10.10,54.30,0 10.11,54.30,0 10.11,54.31,0 10.10,54.31,0 10.10,54.30,0</coordinates>"
				+ "</LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>");
		assertEquals(5, AreaManager.importKml(2, kml.getPath()));
		assertEquals("Field", AreaManager.currentArea().trackName);
		assertEquals(0.72, AreaManager.currentArea().averageSpeed, 0.01); // km2, stored with the area
		AFTrack.setMapZoom(12);
		idle(200);
		android.view.View root = main.getWindow().getDecorView();
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (java.io.FileOutputStream png = new java.io.FileOutputStream(new File("target/start", "w10-area.png"))) {
			shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		}
		app.map5.AreaOverlay panel = (app.map5.AreaOverlay) MapFragmentBase.mapContainer;
		assertEquals("0.723", panel.distanceText.getText().toString());

		// Edit: drag the first corner 300 px to the right on the map; the size follows; Save stores it
		panel.panel.findViewById(R.id.editArea).performClick();
		app.map5.AreaEditOverlay edit = (app.map5.AreaEditOverlay) MapFragmentBase.mapContainer;
		root.draw(new android.graphics.Canvas(shot));
		android.graphics.Point corner = new android.graphics.Point(edit.path.screenPoints.get(0));
		long t = android.os.SystemClock.uptimeMillis();
		edit.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, corner.x, corner.y, 0));
		edit.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, corner.x + 300, corner.y, 0));
		edit.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, corner.x + 300, corner.y, 0));
		String shown = edit.distanceText.getText().toString();
		assertNotEquals("0.723", shown);
		edit.overlayView.findViewById(R.id.savelinealwpt).performClick();
		TrackStatistics stored = AreaManager.database.K(AreaManager.currentId);
		assertEquals(Double.parseDouble(shown), stored.averageSpeed, 0.1);
	}
}
