/*
 * Robolectric tests that drive the started app through its route and area jobs: routes made from a
 * waypoint group, then reversed, exported, merged, deleted, auto-routed and followed; online
 * router answers parsed; and areas drawn on the map or imported from KML. The static helpers build
 * a three-waypoint group and open a list activity the way the main activity does, by catching its
 * started-for-result intent and building that activity from it. Most tests read the shared static
 * managers (RouteManager, WaypointManager, AreaManager, TrackManager) before and after an action,
 * so counts are taken just before the step that should change them.
 */
package app.track;

import static de.dortetia.aftrack.StartApp.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static de.dortetia.aftrack.StartApp.await;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import app.engine.BRouterHelper;
import app.engine.RouteStats;
import app.files.FileUtils;
import app.map5.RouteOverlay;
import app.overlay.RouteConfig;
import app.overlay.SessionState;
import app.paths.AppPaths;
import app.ui2.WaypointGroupFragment;
import app.ui2.WptTabsFragment;
import btools.routingapp.IBRouterService;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.StartApp;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs W7-W10 from the launcher: routes from waypoints, reverse, export, auto-routing, following, areas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RoutesAreasTest extends WaypointsJobsBase {

	/**
	 * Adds a group, selects the group at the current index, then adds three waypoints. R1 to R2
	 * runs 0.01° north (about 1112 m) and R2 to R3 runs 0.02° east at 54.31° N (about 1300 m),
	 * which is the length W7 checks.
	 */
	static void threeWaypointGroup() {
		WaypointManager.addGroup();
		WaypointManager.selectGroup(WaypointManager.currentGroupIndex);
		WaypointManager.addWaypoint("R1", 54.30, 10.10, null);
		WaypointManager.addWaypoint("R2", 54.31, 10.10, null);
		WaypointManager.addWaypoint("R3", 54.31, 10.12, null);
	}

	/** A list of the options menu (1 tracks, 2 routes, 3 waypoints) as the main activity opens it. */
	static ListsTabActivityFragment lists(AFTrack main, int set) throws Exception {
		// Selecting the options item makes the main activity start the list activity for a result;
		// the test catches that intent rather than letting Robolectric start anything.
		main.onOptionsItemSelected(new RoboMenuItem(set));
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		// Builds and sets up the list activity from the caught intent, so it gets the extras the
		// main activity put in; the idle lets its fragments fill their lists.
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, open.intent).setup().get();
		idle(300);
		return lists;
	}

	/** W7: the group's "make route" entry makes a route of its three waypoints; the route list reverses and exports it. */
	@Test
	public void w7RouteFromGroupReverseExport() throws Exception {
		AFTrack main = start();
		threeWaypointGroup();
		ListsTabActivityFragment wpts = lists(main, 3);
		Fragment groups = ((WptTabsFragment) wpts.currentFragment).getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		// Counted right before the menu action, so the await below waits for exactly one new
		// route.
		int count = RouteManager.routes.size();
		rowMenu(groups, 8, (int) WaypointManager.currentGroupIndex); // make route
		await("route made", () -> RouteManager.routes.size() == count + 1);
		wpts.finish();

		ListsTabActivityFragment routes = lists(main, 2);
		// The route just made is the last in the list; its statistics are held in route so its
		// length can still be read after the reverse.
		int index = RouteManager.routes.size() - 1;
		TrackStatistics route = RouteManager.getRouteAt(index);
		assertTrue(rowMenu(routes.currentFragment, 10, index)); // reverse
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// Read back from the route database by its start time: after the reverse the first point
		// is R3 (54.31, 10.12) and the third is R1 (longitude 10.10).
		TrackStatistics stored = RouteManager.routeDb.getTrack(route.startMillis);
		RouteManager.routeDb.loadTrackPoints(stored, 0, false);
		assertEquals(3, stored.points.size());
		assertEquals(54.31, stored.points.get(0).latitude, 1e-6);
		assertEquals(10.12, stored.points.get(0).longitude, 1e-6);
		assertEquals(10.10, stored.points.get(2).longitude, 1e-6);
		// About 1112 m plus 1300 m gives 2412 m, inside the 5 m tolerance.
		assertEquals(2415, route.distance, 5); // the route panel shows its length counted once

		assertTrue(rowMenu(routes.currentFragment, 5, index)); // export
		AlertDialog export = latestDialog();
		// The export dialog's name field is reached through util.TileMath.inputField; the file is
		// then searched under the parent of the data directory.
		util.TileMath.inputField.setText("rte_out");
		export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File root = new File(AppPaths.dataDir).getParentFile();
		// Waits until the file both exists and holds the closing tag, so the read below sees the
		// whole GPX and not a partly written one.
		await("route exported", () -> find(root, "rte_out.gpx") != null && WaypointsRoutesTest.read(find(root, "rte_out.gpx")).contains("</gpx>"));
		String gpx = WaypointsRoutesTest.read(find(root, "rte_out.gpx"));
		// The reversed order must reach the file: the first 10.12 longitude comes before the first
		// 10.10.
		assertTrue(gpx, gpx.indexOf("lon=\"10.12") >= 0 && gpx.indexOf("lon=\"10.12") < gpx.indexOf("lon=\"10.10"));

		// shown with the boat at 1.0 kn: the panel's travel time is the route's 2.41 km at 1.852 km/h
		for (int i = 0; i < 5; i++) fix(54.29, 10.10, 1.0, 0);
		// Five fixes at 1.0 kn are fed before showing, so the panel has a speed to use: 2.415 km /
		// 1.852 km/h = 1.304 h, about 1 h 18 min, shown as 1:18.
		assertTrue(rowMenu(routes.currentFragment, 3, index)); // show
		// The main activity is paused, stopped and restarted around the result so it receives the
		// list's result intent as after a real return. It is then resumed and drawn for two frames
		// before the time label is read.
		StartApp.CONTROLLERS.get(main).pause().stop().restart();
		shadowOf(main).receiveResult(routes.getIntent(), android.app.Activity.RESULT_OK, shadowOf(routes).getResultIntent());
		StartApp.CONTROLLERS.get(main).resume();
		StartApp.frames(main, 2);
		assertEquals("1:18", ((android.widget.TextView) main.findViewById(R.id.add_rte_time)).getText().toString());
	}

	/** W7: the route list's merge of two new, still empty routes fails: no "segments imported" is shown and both routes stay. */
	@Test
	public void w7FailedMergeReportsNoImport() throws Exception {
		AFTrack main = start();
		ListsTabActivityFragment routes = lists(main, 2);
		android.view.View list = routes.currentFragment.getView();
		// Each click on the add button makes a new route with no points, so the merge below has
		// nothing to join.
		list.findViewById(androidx.appcompat.R.id.add).performClick();
		list.findViewById(androidx.appcompat.R.id.add).performClick();
		int count = RouteManager.routes.size();
		// Multi-select mode and check-all mark every route in the list, the two new ones included.
		list.findViewById(R.id.multi).performClick();
		list.findViewById(R.id.checkall).performClick();
		// The toast record is cleared first, so any toast found afterwards came from the merge.
		org.robolectric.shadows.ShadowToast.reset();
		list.findViewById(R.id.merge).performClick();
		idle(1000);
		assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(count, RouteManager.routes.size());
	}

	/** W7: the route list's "delete all" deletes the routes; the picture placed on a recorded track's point stays. */
	@Test
	public void w7DeleteAllRoutesKeepsTrackPicture() throws Exception {
		// The picture's time t0 + 5000 falls between the first two track points (t0 and t0 +
		// 10000), so placing pictures has a point to put it on.
		long t0 = 1700000000000L;
		File pics = new File(dir, "pics");
		pics.mkdirs();
		TracksJobsTest.jpeg(new File(pics, "in.jpg"), t0 + 5000);
		// The picture path setting points at this folder, with a trailing slash, before the app
		// starts.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("picturepath", pics + "/").commit();
		AFTrack main = start();
		long id = TrackManager.createTrack();
		for (int i = 0; i < 3; i++) {
			TrackPoint p = new TrackPoint();
			p.latitude = 54.3 + i * 0.001;
			p.longitude = 10.1;
			p.accuracy = 5;
			p.time = t0 + i * 10000L;
			TrackManager.addPoint(app, id, p);
		}
		ListsTabActivityFragment tracks = lists(main, 1);
		rowMenu(tracks.currentFragment, 13, TrackManager.tracks.size() - 1); // place pictures
		// One filter serves both the wait for the placement and the final check that the placed
		// row survives the route deletion.
		String where = "track_id=" + id + " AND trkext_id=4";
		await("picture placed", () -> ((DatabaseAccess) TrackManager.database.delegate).query(TrackPointContract.trackPointExtUri, null, where, null).getCount() == 1);
		tracks.finish();

		ListsTabActivityFragment routes = lists(main, 2);
		// One route is added first so the clear action has something to delete; the positive
		// button confirms it.
		routes.currentFragment.getView().findViewById(androidx.appcompat.R.id.add).performClick();
		routes.currentFragment.getView().findViewById(R.id.clear).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(0, RouteManager.routes.size());
		assertEquals(1, ((DatabaseAccess) TrackManager.database.delegate).query(TrackPointContract.trackPointExtUri, null, where, null).getCount());
	}

	/** W8: the route list's "auto-route" (car) routes the route through the routing app's service into a new route. */
	@Test
	public void w8AutoRouteThroughRoutingService() throws Exception {
		// A routing app package with versionCode 50 is installed, and binding to its service
		// returns a local stub. The stub runs the app's own BRouterHelper.processRouting on a
		// segments4 folder under the brouter directory.
		PackageInfo info = new PackageInfo();
		info.packageName = "btools.routingapp";
		info.versionCode = 50;
		shadowOf(app.getPackageManager()).installPackage(info);
		IBRouterService.Stub engine = new IBRouterService.Stub() {
			@Override
			public String getTrackFromParams(Bundle params) {
				String segments = AppPaths.brouterDir + "segments4/";
				new File(segments).mkdirs();
				return BRouterHelper.processRouting(params, segments);
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("btools.routingapp", "btools.routingapp.BRouterService"), engine);
		AFTrack main = start();
		threeWaypointGroup();
		// Makes the route directly rather than through the group list; the new route is the last
		// one, at count - 1.
		WaypointGroupFragment.importRoute((int) WaypointManager.currentGroupIndex); // the group's "make route"
		ListsTabActivityFragment routes = lists(main, 2);
		int count = RouteManager.routes.size();
		assertTrue(rowMenu(routes.currentFragment, 11, count - 1));
		// Choosing the car icon in the dialog starts routing; the routed result is appended at
		// index count.
		latestDialog().findViewById(R.id.ivcar).performClick();
		await("routed", () -> RouteManager.routes.size() == count + 1);
		TrackStatistics routed = (TrackStatistics) RouteManager.routes.get(count);
		assertTrue(routed.trackName, routed.trackName.startsWith("BR_"));
		assertTrue(routed.pointCount > 10);
	}

	/**
	 * W8 online routers: BRouterHttpThread and OsrmRouteThread use fixed https addresses in the code (no setting), so a
	 * local server can't stand in without faking TLS; their answers are fed to the app's parsers, which store the routes.
	 */
	@Test
	public void onlineRouterAnswersStoredAsRoutes() throws Exception {
		start();
		// Routes written by routeTrack go to the route database that the test reads back.
		BRouterHelper.routeStore = RouteManager.routeDb;
		// GeoJSON coordinates are longitude, latitude, elevation, so these three points run from
		// 54.3 N 10.1 E to 54.31 N 10.11 E.
		String geojson = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"brouter\","
				+ "\"total-time\":\"600\",\"total-energy\":\"0\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":"
				+ "[[10.1,54.3,3],[10.1,54.305,4],[10.11,54.31,5]]}}]}";
		SessionState session = new SessionState();
		ArrayList points = new ArrayList();
		assertTrue(BRouterHelper.parseTrackData(geojson, points, session, new RouteStats(), "json"));
		assertEquals(3, session.history.size());
		// The three parsed points are copied into a new list and stored as a route named BRouter;
		// a positive id means a row was written.
		long id = BRouterHelper.routeTrack(new ArrayList(session.history), new RouteConfig(), "BRouter", 0L, 0d, session.summary,
				BRouterHelper.routeStore, new RouteStats());
		assertTrue(id > 0);
		assertEquals(3, RouteManager.routeDb.getTrack(id).pointCount);

		String osrm = "{\"code\":\"Ok\",\"routes\":[{\"duration\":300,\"legs\":[{\"steps\":[{\"geometry\":\"_nljI_ts|@g^?g^o}@\"}]}]}]}";
		// The OSRM answer's encoded step geometry must give three points, the last at 54.31 N
		// 10.11 E, as the assertions below check.
		long osrmId = FileUtils.parseRoute(osrm, 2, RouteManager.routeDb);
		TrackStatistics stored = RouteManager.routeDb.getTrack(osrmId);
		RouteManager.routeDb.loadTrackPoints(stored, 0, false);
		assertEquals(3, stored.points.size());
		assertEquals(54.31, stored.points.get(2).latitude, 1e-6);
		assertEquals(10.11, stored.points.get(2).longitude, 1e-6);
	}

	/**
	 * W9: "Start route" in the Todo menu follows the route: a notification says so; fixes fed move the target on;
	 * with the route corridor alarm on, the tone sounds low once a fix is off the route.
	 */
	@Test
	public void w9FollowRouteAdvancesNextPoint() throws Exception {
		// The corridor alarm setting is switched on before the app starts, so following the route
		// starts the tone generator checked below.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useroutecorridor", true).commit();
		AFTrack main = start();
		// The own position starts 0.0005° (about 55 m) south of R1, the route's first point.
		fix(54.2995, 10.10, 4, 0);
		threeWaypointGroup();
		WaypointGroupFragment.importRoute((int) WaypointManager.currentGroupIndex);
		// Loads the route just made, so "Start route" has a current route to follow.
		RouteManager.loadRoute(RouteManager.lastRouteSelection);
		todo(main, "Start route");
		assertTrue(AFTrack.followPosition);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification shown = shadowOf(nm).getNotification(12);
		assertNotNull("route notification", shown);
		assertEquals(main.getString(R.string.route_running), shadowOf(shown).getContentText().toString());
		// The target index before any move, kept to compare with after the fixes.
		int first = RouteManager.currentPointIndex;
		todo(main, main.getString(R.string.menu_selectdock));
		StartApp.pickMenuEntry(main.getResources().getTextArray(R.array.list_menu_dock)[3].toString()); // the route dock
		// Eleven fixes from 54.300 to 54.310 along longitude 10.10 walk the first leg from R1 to
		// R2, which must move the target past its start.
		for (int i = 0; i <= 10; i++) fix(54.30 + i * 0.001, 10.10, 4, 0);
		assertTrue(RouteManager.currentPointIndex > first);
		StartApp.frames(main, 2);
		String next = ((de.dortetia.aftrack.display.views.SmallLabelView) main.findViewById(R.id.dock_rte_nextpoint)).unitView.getText().toString();
		// The label shows the target over the route's point count, so it must end with " / " and
		// that count.
		assertTrue("the route dock's next point: " + next, next.endsWith(" / " + RouteManager.getCurrentRoute().pointCount));
		app.gps.ToneGenerator tone = RouteManager.corridorAlarm;
		assertTrue("corridor tone running", tone != null && tone.running);
		// On the route the low tone is still off; the fix below must switch it on.
		assertFalse(tone.lowToneOn);
		fix(54.305, 10.115, 4, 135); // 1 km east of the first leg, 550 m south of the second
		assertTrue("off-route tone, target " + RouteManager.currentPointIndex, tone.lowToneOn);
		StartApp.saveScreen(main.getWindow().getDecorView(), "w9-follow");
	}

	/** W10: "centre here" of the map's add menu opens the drawing panel (area type); a third corner is added, saved. */
	@Test
	public void w10DrawAreaShowsSize() throws Exception {
		// Routing type 1, set before start, makes the drawing panel open in area mode.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("routing_spinner_type", 1).commit();
		AFTrack main = start();
		fix(54.3, 10.1, 0, 0);
		MapView map = MapFragmentBase.mapView;
		AFTrack.mapFragment.setZoomLevel(14); // the user zooms in on the position
		AFTrack.mapFragment.centerOn(54.3, 10.1);
		StartApp.frames(main, 2);
		// The geo point under the press, 250 px right of and 250 px above the centre, is kept to
		// check the second node against it.
		var pressed = map.getProjection().screenToGeo(map.getWidth() / 2f + 250, map.getHeight() / 2f - 250);
		WaypointsRoutesTest.addFromMap(map, map.getWidth() / 2f + 250, map.getHeight() / 2f - 250, 4); // "centre the map here": draws from the position to there
		assertTrue(MapFragmentBase.mapContainer instanceof RouteOverlay);
		RouteOverlay draw = (RouteOverlay) MapFragmentBase.mapContainer;
		assertTrue(draw.areaMode);
		StartApp.frames(main, 2);
		// The drawn line starts at the own position and ends at the pressed point, so there are
		// two points before the tap.
		assertEquals(2, draw.routeLayer.points.size());
		Point last = (Point) draw.routeLayer.segments.get(1);
		// The tap goes 1.5 icon radii below the last segment point, farther than iconRadius from
		// it, and adds a third corner there.
		int x = last.x, y = last.y + draw.iconRadius * 3 / 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up at one place, 50 ms apart, make a tap on the map.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(3, draw.routeLayer.points.size());
		StartApp.frames(main, 2);
		String shown = draw.add_wpt_dist.getText().toString();
		var third = map.getProjection().screenToGeo(x, y);
		TrackPoint n1 = (TrackPoint) draw.routeLayer.nodes.get(1), n2 = (TrackPoint) draw.routeLayer.nodes.get(2);
		assertEquals(pressed.latE6 / 1e6, n1.latitude, 1e-5); // the pressed point, from the position
		assertEquals(pressed.lonE6 / 1e6, n1.longitude, 1e-5);
		assertEquals(third.latE6 / 1e6, n2.latitude, 1e-5);
		assertTrue(shown, Double.parseDouble(shown) > 0);
		StartApp.saveScreen(main.getWindow().getDecorView(), "w10-draw");

		int count = AreaManager.areas.size();
		// Saving, then choosing the first list entry, stores an area. Three corners give four
		// stored points because the first is repeated, and the area's averageSpeed field holds the
		// size shown.
		draw.panel.findViewById(R.id.savelinealwpt).performClick();
		shadowOf(latestDialog()).clickOnItem(0); // area
		assertEquals(count + 1, AreaManager.areas.size());
		TrackStatistics area = AreaManager.database.getTrack(AreaManager.currentSelection.task.startMillis);
		assertEquals(4, area.pointCount); // closed polygon
		assertEquals(Double.parseDouble(shown), area.averageSpeed, Double.parseDouble(shown) * 0.01);
		// Saving closes the drawing panel, so no map container is left.
		assertNull(MapFragmentBase.mapContainer);
	}

	/** W10: routing a drawn line before any routing site is chosen opens the routing settings, the wait dialog closed. */
	@Test
	public void w10RoutingWithoutSiteOpensSettings() throws Exception {
		// Routing type 2 makes saving the drawn line start routing instead of storing an area.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("routing_spinner_type", 2).commit();
		AFTrack main = start();
		fix(54.3, 10.1, 0, 0);
		MapView map = MapFragmentBase.mapView;
		StartApp.frames(main, 2);
		WaypointsRoutesTest.addFromMap(map, map.getWidth() / 2f + 250, map.getHeight() / 2f - 250, 4);
		StartApp.frames(main, 2);
		((RouteOverlay) MapFragmentBase.mapContainer).panel.findViewById(R.id.savelinealwpt).performClick();
		// With no routing site chosen the app starts RoutingPrefs, and the wait dialog shown for
		// routing must be closed by then.
		assertEquals(de.dortetia.aftrack.prefs.RoutingPrefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse("the wait dialog stays up", ShadowDialog.getLatestDialog().isShowing());
	}

	/** W10: a KML polygon opened with the app is imported as an area with its size. */
	@Test
	public void w10AreaImportedFromKml() throws Exception {
		// A square of 0.01° by 0.01° at 54.30° N is about 1112 m by 650 m, which is 0.72 km², the
		// size checked below.
		File kml = write(dir, "area.kml", "<?xml version=\"1.0\"?><kml><Document><Placemark><name>Field</name><Polygon><outerBoundaryIs><LinearRing>"
				+ "<coordinates>10.10,54.30,0 10.11,54.30,0 10.11,54.31,0 10.10,54.31,0 10.10,54.30,0</coordinates>"
				+ "</LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>");
		// Opening the file with a VIEW intent makes the app offer an import dialog; idling the
		// looper lets that dialog show before its area button is clicked.
		AFTrack main = StartApp.startMain(Intent.ACTION_VIEW, "file://" + kml.getAbsolutePath());
		int count = AreaManager.areas.size();
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(R.id.import_area).performClick();
		await("area imported", () -> AreaManager.areas.size() == count + 1);
		assertEquals("Field", AreaManager.currentArea().trackName);
		assertEquals(0.72, AreaManager.currentArea().averageSpeed, 0.01); // km2, stored with the area
	}

	/** W10: a KML of two polygons becomes two areas, each stored with the id of its own first point. */
	@Test
	public void w10TwoAreasFromKmlKeepFirstPointIds() throws Exception {
		// The template takes the name as %s and the south and north latitudes as %2$s and %3$s, so
		// North spans 54.30 to 54.31 and South spans 54.20 to 54.21.
		String area = "<Placemark><name>%s</name><Polygon><outerBoundaryIs><LinearRing><coordinates>10.10,%2$s,0 10.11,%2$s,0 10.11,%3$s,0 "
				+ "10.10,%3$s,0 10.10,%2$s,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>";
		File kml = write(dir, "areas.kml", "<?xml version=\"1.0\"?><kml><Document>" + String.format(area, "North", "54.30", "54.31")
				+ String.format(area, "South", "54.20", "54.21") + "</Document></kml>");
		StartApp.startMain(Intent.ACTION_VIEW, "file://" + kml.getAbsolutePath());
		int count = AreaManager.areas.size();
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(R.id.import_area).performClick();
		await("areas imported", () -> AreaManager.areas.size() == count + 2);
		// Each new area is read back from the database by its start time. The first stored point's
		// id must equal the area's lastPointTime, with the area's name as the failure message.
		for (TrackStatistics imported : AreaManager.areas.subList(count, count + 2)) {
			TrackStatistics stored = AreaManager.database.getTrack(imported.startMillis);
			AreaManager.database.loadTrackPoints(stored, 0, false);
			assertEquals(imported.trackName, stored.points.get(0).pointId, stored.lastPointTime);
		}
	}
}
