package de.dortetia.aftrack.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.files.FileUtils;
import app.handlers.TaskHandler;
import app.log.BoundingBox;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.map5.AreaEditOverlay;
import app.map5.CalibrationOverlay;
import app.map5.DownloadRegionOverlay;
import app.map5.DownloadSelectionOverlay;
import app.map5.GribOverlayView;
import app.map5.MapOverlayView;
import app.map5.MapTransparencyOverlay;
import app.map5.OsmNotesOverlay;
import app.map5.RouteEditOverlay;
import app.map5.RouteOverlay2;
import app.map5.SearchPanel;
import app.map5.TargetInfoOverlay;
import app.overlay2.AisFullOverlay;
import app.overlay2.AnchorOverlay;
import app.overlay2.AreaOverlay;
import app.overlay2.CompassOverlay;
import app.overlay2.FileOverlayView;
import app.overlay2.OverlayBase;
import app.overlay2.PluginDataOverlay;
import app.overlay2.TrackArrowOverlay;
import app.overlay2.TrackSelectorView;
import app.overlay2.WaypointGroupOverlay;
import app.overlay2.WaypointOverlay;
import app.overlay2.WaypointOverlay2;
import app.overlay2.WindArrowOverlay;
import app.overlay2.WindCloudOverlay;
import app.track.Aircraft;
import app.track.AisShipStore;
import app.track.ExtendedLocation;
import app.track.GpsTracker;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.OsmNote;
import app.track.RouteManager;
import app.track.ShipInfo;
import app.track.TaskRef;
import app.track.TrackManager;
import app.track.TrackStatistics;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui2.MapDialogHandler;
import app.ui2.MapMenuClickListener;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.FotoView;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;
import map.projection.MapProjection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the map fragments (NormalMapFragment draws with a MapView, BrinotorMapFragment with the
 * chart SDK). It keeps the map state the overlays and dialogs share as statics: the map view,
 * centre, centre type, zoom, lock, units and the tool panel shown over the map. It builds the
 * overlays (layerViews), the map buttons and the info panel, and it shows the detail dialogs of
 * the objects a tap selects.
 * <p>
 * Centre types: 0 position, 1 current track, 2 current route, 3 target (once, then 7), 5 current
 * waypoint, 6 temporary waypoint, 7 keep the centre, 8 all visible tracks, 9 ahead of the
 * position, 10 current map.
 * <p>
 * Tool panels (switchContainer, getMapMode): 0 none, 1-4 centre crosshair for picking a waypoint
 * (mode 2 and 3 with distance and bearing, 4 with coordinates), 7 overlay transparency, 8 drawing
 * a route or area, 9 route editing, 10 route, 11 area editing, 12 area, 13 map calibration, 14 plugin map download,
 * 15 online map download, 16 and 18 search, 17 GRIB times, 19 and 20 OSM notes and chart info.
 */
public abstract class MapFragmentBase extends Fragment {

	public static MapView mapView;
	public static MapFragmentBase activeFragment;
	/** The map is locked: no panning, zooming or tool actions. */
	public static boolean lockComplete;
	/** The lock state to return to when a dialog closes. */
	public static boolean lockedBeforeDialog;
	public static boolean locked;
	public static boolean showMapOverlay;
	public static boolean wasAttached;
	public static boolean pendingReset;
	public static boolean pendingRestore;
	public static boolean targetOnTop;
	public static boolean keepLight;
	public static boolean asymmetricPosition;
	public static boolean inputBlocked;
	/** Unit indices as in GPSPrefs: distance format and area format. */
	public static int distanceUnit;
	public static int areaUnit;
	/** The centre type, see the class comment. */
	public static int centerMode;
	public static int viewMode;
	/** Map rotation: 1 north up, 2 course up, 3 target up. */
	public static int mapMode = 1;
	/** The tool panel shown, see the class comment. */
	public static int toolMode;
	public static int windType;
	public static int activityResultMode;
	public static int curWptNo;
	public static int currentHeading;
	public static int orientationMode;
	public static int pendingMapId;
	public static int centerLatE6;
	public static int centerLonE6;
	/** The position the info panel was opened for. */
	public static double pendingLatitude;
	public static double pendingLongitude;
	public static float pendingScale;
	public static String pendingMapName;
	public static long currentMapId = -1L;
	public static final GeoPoint centerPoint = new GeoPoint(0, 0);
	public static final GeoPoint selectedPoint = new GeoPoint(0, 0);
	public static PluginDataOverlay trackLineLayer;
	public static TaskHandler overlayMap;
	/** The tool panel overlay in front of the others. */
	public static OverlayBase mapContainer;

	public Activity attachedActivity;
	public Activity hostActivity;
	public ViewGroup contentParent;
	public final ArrayList<OverlayBase> layerViews = new ArrayList<>();
	public WaypointOverlay waypointOverlay;
	public AnchorOverlay anchorLayer;
	public FileOverlayView overlayLayer;
	/** The track layer: the recorded track and the tracks shown (TrackManager feeds it). */
	public overlay.RouteOverlay trackLayer;
	public FotoView fotoView;
	public View infoPanel;
	public TextView infoText;
	public View extraPositionLayout;
	public ImageView mapPositionButton;
	public ImageView trackPositionButton;
	public ImageView routePositionButton;
	public ImageView wptPositionButton;
	public View mapButtons;
	public String mapName = "";
	public String initRouteName;
	public String nvCacheDir;
	public boolean mapReady;
	public boolean initialized;
	public boolean centerRequested;
	public boolean zoomRequested;
	public boolean dialogActive;
	public boolean makeCurrent;
	public boolean buttonsHidden;
	public int zoom = 10;
	public int intZoom;
	public int lastMode;
	public final GeoPoint anchorPoint = new GeoPoint(0, 0);
	public final GeoPoint trackCenter = new GeoPoint(0, 0);
	public final Point halfScreenPoint = new Point();
	/** Touch positions and pan offsets of the gesture listeners. */
	public int touchStartY;
	public int touchStartX;
	public int panOffsetX;
	public int panOffsetY;

	/** Zooms one level in. */
	public abstract void zoomIn();

	/** Zooms one level out. */
	public abstract void zoomOut();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			attachedActivity = (Activity) context;
			hostActivity = (Activity) context;
		}
		activeFragment = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeFragment = this;
		zoom = FileUtils.getZoom(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		activeFragment = this;
		updateFromPrefs();
		refreshAll();
		// a view mode asked for before the map view existed (FileUtils.showMessage) is shown once now
		int pending = FileUtils.getLastViewMode(getActivity());
		if (pending != -1)
			applyViewMode(pending);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		for (OverlayBase layer : layerViews)
			layer.release();
		layerViews.clear();
		if (mapContainer != null) {
			mapContainer.release();
			mapContainer = null;
		}
		initialized = false;
	}

	/**
	 * Builds the overlays, the map buttons, the position selector and the info panel over the map
	 * in content.
	 */
	public void initViews(View content) {
		FragmentActivity activity = getActivity();
		hostActivity = activity;
		contentParent = (ViewGroup) content;
		layerViews.clear();
		trackLayer = new overlay.RouteOverlay(activity, 0, new MapDialogHandler(this, 10));
		layerViews.add(trackLayer);
		layerViews.add(new AreaOverlay(activity));
		layerViews.add(new WaypointGroupOverlay(activity, new MapDialogHandler(this, 0)));
		layerViews.add(new WaypointOverlay2(activity, WaypointManager.waypoints, new MapDialogHandler(this, 0)));
		layerViews.add(new AisFullOverlay(activity, AisShipStore.pendingShips, new MapDialogHandler(this, 5)));
		layerViews.add(new TrackArrowOverlay(activity, new MapDialogHandler(this, 4)));
		layerViews.add(new WindArrowOverlay(activity, new MapDialogHandler(this, 8)));
		layerViews.add(new WindCloudOverlay(activity));
		trackLineLayer = new PluginDataOverlay(activity, new MapDialogHandler(this, 2));
		layerViews.add(trackLineLayer);
		overlayLayer = new FileOverlayView(activity);
		layerViews.add(overlayLayer);
		anchorLayer = new AnchorOverlay(activity);
		setAnchorLocation(AFTrack.anchorFromWaypoint); // an anchor set before this view (restored at start) is drawn on it
		layerViews.add(anchorLayer);
		waypointOverlay = new WaypointOverlay(activity, new MapDialogHandler(this, 0));
		waypointOverlay.setWaypointLocation(WaypointManager.tempWaypoint);
		layerViews.add(waypointOverlay);
		layerViews.add(new CompassOverlay(activity));
		layerViews.add(new TrackSelectorView(activity, new MapDialogHandler(this, 7)));
		for (OverlayBase layer : layerViews)
			layer.setStartIndex(zoom);

		float density = getResources().getDisplayMetrics().density;
		int size = (int) (48 * density);

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(mapButton(activity, R.drawable.btn_plus, 14), size, size);
		buttons.addView(mapButton(activity, R.drawable.btn_minus, 15), size, size);
		buttons.addView(mapButton(activity, R.drawable.btn_center_map, 16), size, size);
		mapButtons = buttons;
		addOver(buttons, Gravity.END | Gravity.CENTER_VERTICAL);

		LinearLayout positions = new LinearLayout(activity);
		positions.setOrientation(LinearLayout.HORIZONTAL);
		mapPositionButton = mapButton(activity, R.drawable.btn_center_map, 0);
		trackPositionButton = mapButton(activity, R.drawable.btn_center_trk, 17);
		routePositionButton = mapButton(activity, R.drawable.btn_center_rte, 18);
		wptPositionButton = mapButton(activity, R.drawable.btn_center_goto, 1);
		positions.addView(mapPositionButton, size, size);
		positions.addView(trackPositionButton, size, size);
		positions.addView(routePositionButton, size, size);
		positions.addView(wptPositionButton, size, size);
		positions.setVisibility(View.GONE);
		extraPositionLayout = positions;
		addOver(positions, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setBackgroundColor(0xC0FFFFFF);
		infoText = new TextView(activity);
		infoText.setTextColor(0xFF000000);
		panel.addView(infoText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		panel.addView(mapButton(activity, R.drawable.btn_plus, 5), size, size);
		panel.addView(mapButton(activity, R.drawable.btn_search, 9), size, size);
		panel.addView(mapButton(activity, R.drawable.btn_off, 10), size, size);
		panel.setVisibility(View.GONE);
		infoPanel = panel;
		addOver(panel, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		fotoView = new FotoView(activity, null);
		fotoView.setVisibility(View.GONE);
		addOver(fotoView, Gravity.CENTER);

		updateFromPrefs();
		if (mapView != null) {
			mapView.openCurrentMap();
			setZoomLevel(zoom);
		}
		initialized = true;
	}

	private ImageView mapButton(Context context, int drawable, int action) {
		ImageView button = new ImageView(context);
		button.setImageResource(drawable);
		button.setOnClickListener(new MapMenuClickListener(this, action));
		return button;
	}

	private void addOver(View view, int gravity) {
		ViewGroup parent = contentParent;
		if (parent instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			else
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
			if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END)
				lp.addRule(RelativeLayout.ALIGN_PARENT_END);
			else
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			parent.addView(view, lp);
		} else if (parent instanceof FrameLayout) {
			parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		} else if (parent != null) {
			parent.addView(view);
		}
	}

	/* ---------------------------------------------------------------- projection, centre, zoom */

	public static MapProjection getProjection() {
		MapView view = mapView;
		return view != null ? view.getProjection() : null;
	}

	public static MapProjection getMapProjection() {
		return getProjection();
	}

	public MapProjection getActiveProjection() {
		return getProjection();
	}

	/** The map centre. */
	public static GeoPoint getMapCenter() {
		MapView view = mapView;
		if (view != null)
			return new GeoPoint(view.latE6, view.lonE6);
		return new GeoPoint(centerLatE6, centerLonE6);
	}

	public static Location getCenterLocation() {
		GeoPoint center = getMapCenter();
		Location location = new Location("map");
		location.setLatitude(center.latE6 / 1E6);
		location.setLongitude(center.lonE6 / 1E6);
		return location;
	}

	/** The screen point of the map centre. */
	public Point getMapCenterPoint() {
		Point size = getScreenSize();
		return new Point(size.x / 2, size.y / 2);
	}

	/** The size of the map in pixels. */
	public Point getScreenSize() {
		View view = mapView != null ? mapView : contentParent;
		if (view != null && view.getWidth() > 0)
			return new Point(view.getWidth(), view.getHeight());
		return new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
	}

	/** The visible map area. */
	public BoundingBox getVisibleRect() {
		MapProjection projection = getProjection();
		return projection != null ? projection.computeBounds() : null;
	}

	public static int getTileZoom() {
		MapView view = mapView;
		if (view != null)
			return view.zoom;
		return activeFragment != null ? activeFragment.zoom : 0;
	}

	public int getZoom() {
		return getTileZoom();
	}

	/** The drawing scale of the tiles, 1 for their native size. */
	public static double getScale() {
		MapView view = mapView;
		return view != null && view.tileSource != null ? view.tileSource.scaleFactor : 1.0;
	}

	/** Sets the zoom within the limits of the map and returns the zoom in use. */
	public int setZoomLevel(int level) {
		zoom = mapView != null ? mapView.setZoom(level) : level;
		// the map view hands its zoom to the layers itself
		if (mapView == null)
			for (OverlayBase layer : layerViews)
				layer.setStartIndex(zoom);
		return zoom;
	}

	public int applyZoom(int level) {
		return setZoomLevel(level);
	}

	public void centerOn(double latitude, double longitude) {
		setCenterE6((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public void setCenterE6(int latE6, int lonE6) {
		centerLatE6 = latE6;
		centerLonE6 = lonE6;
		if (mapView != null)
			mapView.setCenterE6(latE6, lonE6);
	}

	public void centerOnPoint(GeoPoint point) {
		if (point != null)
			setCenterE6(point.latE6, point.lonE6);
	}

	public static int getCenterType() {
		return centerMode;
	}

	public void setCenterType(int type) {
		centerMode = type;
		if (mapView != null)
			mapView.mapCenterType = type;
	}

	public void setMapCenterType(int type) {
		setCenterType(type);
	}

	/** Moves the centre as the centre type asks; type 3 centres once and then keeps the centre. */
	public void applyCenterType(int type) {
		switch (type) {
			case 0:
			case 9: {
				Location location = AFTrack.getMapSettings();
				if (location != null && (location.getLatitude() != 0.0 || location.getLongitude() != 0.0))
					centerOn(location.getLatitude(), location.getLongitude());
				break;
			}
			case 1: {
				TrackStatistics track = TrackManager.currentTrack();
				if (track != null)
					setCenterE6(track.startLatE6, track.startLonE6);
				break;
			}
			case 2: {
				TaskRef route = RouteManager.currentRoute;
				if (route != null && route.task != null)
					setCenterE6(route.task.startLatE6, route.task.startLonE6);
				break;
			}
			case 3:
			case 5: {
				Waypoint waypoint = WaypointManager.currentWaypoint;
				if (waypoint != null)
					centerOn(waypoint.latitude, waypoint.longitude);
				break;
			}
			case 6: {
				Waypoint waypoint = WaypointManager.getTemporaryWaypoint();
				if (waypoint != null)
					centerOn(waypoint.latitude, waypoint.longitude);
				break;
			}
			case 8: {
				// middle of the position, the current track and the current route
				double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
				ArrayList<double[]> points = new ArrayList<>();
				Location location = AFTrack.getMapSettings();
				if (location != null)
					points.add(new double[] {location.getLatitude(), location.getLongitude()});
				TrackStatistics track = TrackManager.currentTrack();
				if (track != null)
					points.add(new double[] {track.startLatE6 / 1E6, track.startLonE6 / 1E6});
				TaskRef route = RouteManager.currentRoute;
				if (route != null && route.task != null)
					points.add(new double[] {route.task.startLatE6 / 1E6, route.task.startLonE6 / 1E6});
				for (double[] point : points) {
					minLat = Math.min(minLat, point[0]);
					maxLat = Math.max(maxLat, point[0]);
					minLon = Math.min(minLon, point[1]);
					maxLon = Math.max(maxLon, point[1]);
				}
				if (!points.isEmpty())
					centerOn((minLat + maxLat) / 2, (minLon + maxLon) / 2);
				break;
			}
			case 10: {
				MapInfo map = MapManager.currentMap;
				if (map != null) // a map's east/south hold its latitudes, north/west its longitudes (MapManager.addMap)
					setCenterE6((map.east + map.south) / 2, (map.north + map.west) / 2);
				break;
			}
			default:
				break;
		}
		if (type == 3)
			setCenterType(7);
	}

	/**
	 * Shows what a request asks for: 0 and 15 the position, 3 and 4 the current waypoint, 5 the temporary waypoint, 6 and 9
	 * the current track, 7 and 10 the current route, 11 the current map, 13 the point of the
	 * request (AFTrack.anchorPoint); 8 keeps the centre.
	 */
	public void applyViewMode(int request) {
		int type;
		switch (request) {
			case 3:
			case 4:
				type = 5;
				break;
			case 5:
				type = 6;
				break;
			case 6:
			case 9:
				type = 1;
				break;
			case 7:
			case 10:
				type = 2;
				break;
			case 11:
				type = 10;
				break;
			case 13: {
				PointF point = AFTrack.anchorPoint;
				if (point != null)
					centerOn(point.x, point.y);
				type = 7;
				break;
			}
			case 8:
				type = 7;
				break;
			default:
				type = 0;
				break;
		}
		setCenterType(type);
		applyCenterType(type);
		// a view mode stored for the map (FileUtils.showMessage) is done once shown
		if (FileUtils.getLastViewMode(AFTrack.getAppContext()) != -1)
			FileUtils.showMessage(AFTrack.getAppContext(), -1);
		refreshAll();
	}

	public void setViewMode(int mode) {
		viewMode = mode;
	}

	/* ---------------------------------------------------------------------------- tool panels */

	public static int getMapMode() {
		return toolMode;
	}

	public static int getWaypointMode() {
		return toolMode;
	}

	public static void setMapMode(int mode) {
		toolMode = mode;
		if (mapView != null)
			mapView.viewMode = mode;
	}

	public void setSelectionMode(int mode) {
		setMapMode(mode);
	}

	/** Shows the tool panel of mode (0 closes it), see the class comment. */
	public void switchContainer(int mode) {
		OverlayBase old = mapContainer;
		mapContainer = null;
		if (old != null) {
			if (old instanceof app.map5.OverlayBase)
				((app.map5.OverlayBase) old).reset5();
			if (contentParent != null)
				contentParent.removeView(old);
		}
		setMapMode(mode);
		if (infoPanel != null)
			infoPanel.setVisibility(View.GONE);
		FragmentActivity activity = getActivity();
		ViewGroup parent = contentParent;
		if (activity != null && parent != null) {
			switch (mode) {
				case 1:
				case 2:
				case 3:
				case 4: {
					TargetInfoOverlay crosshair = new TargetInfoOverlay(activity, this, parent);
					crosshair.setMode(mode);
					mapContainer = crosshair;
					break;
				}
				case 7:
					mapContainer = new MapTransparencyOverlay(activity, this, parent);
					break;
				case 8:
					mapContainer = new app.map5.RouteOverlay(activity, this, parent);
					break;
				case 9:
					mapContainer = new RouteEditOverlay(activity, this, parent);
					break;
				case 10:
					mapContainer = new RouteOverlay2(activity, this, parent);
					break;
				case 11:
					mapContainer = new AreaEditOverlay(activity, this, parent);
					break;
				case 12:
					mapContainer = new app.map5.AreaOverlay(activity, this, parent);
					break;
				case 13:
					mapContainer = new CalibrationOverlay(activity, this, parent);
					break;
				case 14:
					mapContainer = new DownloadSelectionOverlay(activity, this, parent);
					break;
				case 15:
					mapContainer = new DownloadRegionOverlay(activity, this, parent);
					break;
				case 16:
				case 18:
					mapContainer = new SearchPanel(activity, this, parent);
					break;
				case 17:
					mapContainer = new GribOverlayView(activity, parent);
					break;
				case 19:
					if (parent instanceof RelativeLayout)
						mapContainer = new OsmNotesOverlay(activity, this, (RelativeLayout) parent);
					break;
				case 20:
					if (parent instanceof RelativeLayout)
						mapContainer = new MapOverlayView(activity, (RelativeLayout) parent);
					break;
				default:
					break;
			}
		}
		updateButtonVisibility();
		refreshAll();
	}

	public void showTab(int mode) {
		switchContainer(mode);
	}

	public void clearOverlayTouchListener() {
		if (mapContainer != null)
			mapContainer.setOnTouchListener(null);
	}

	/** The route edited in the route panel, or null. */
	public RouteEditOverlay getCurrEditRoute() {
		return mapContainer instanceof RouteEditOverlay ? (RouteEditOverlay) mapContainer : null;
	}

	/** Adds the centre of the map as a point of the route name, creating the route if needed. */
	public void saveAddedPoint(String routeName) {
		GeoPoint center = getMapCenter();
		WaypointManager.saveWaypoint(getActivity(), routeName, center.latE6 / 1E6, center.lonE6 / 1E6,
				System.currentTimeMillis());
	}

	/* ------------------------------------------------------------------ buttons and panels */

	public void setMapButtonsVisible(boolean visible) {
		if (mapButtons != null)
			mapButtons.setVisibility(visible && !buttonsHidden ? View.VISIBLE : View.GONE);
	}

	public void setButtonsHidden(boolean hidden) {
		buttonsHidden = hidden;
		setMapButtonsVisible(!AFTrack.fullscreen);
	}

	/** The map buttons show while no tool panel is open and the map is not locked. */
	public void updateButtonVisibility() {
		setMapButtonsVisible(!AFTrack.fullscreen && toolMode == 0 && !lockComplete);
		if (toolMode != 0 && extraPositionLayout != null)
			extraPositionLayout.setVisibility(View.GONE);
	}

	/** Locks or unlocks the map; the lock is kept in the preferences. */
	public void toggleLock() {
		lockComplete = !lockComplete;
		locked = lockComplete;
		lockedBeforeDialog = lockComplete;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putBoolean("maplock", lockComplete);
		editor.apply();
		updateButtonVisibility();
		refreshAll();
	}

	/** Switches the lowest zoom levels of the map on or off (preference "lowzoom"). */
	public static void toggleLowerZoomRange() {
		Context context = AFTrack.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("lowzoom", !prefs.getBoolean("lowzoom", false)).apply();
		refreshMap();
	}

	public static void resetLayerRotation() {
		pendingScale = 0f;
		currentHeading = 0;
		MapFragmentBase fragment = activeFragment;
		if (fragment != null) {
			for (OverlayBase layer : fragment.layerViews)
				layer.setRotation(0f);
		}
	}

	/** Opens the info panel for a position of the map. */
	public void showInfoPanel(double latitude, double longitude) {
		pendingLatitude = latitude;
		pendingLongitude = longitude;
		lockedBeforeDialog = lockComplete;
		if (infoText != null)
			infoText.setText(formatPosition(latitude, longitude));
		if (infoPanel != null)
			infoPanel.setVisibility(View.VISIBLE);
	}

	/** Anchors the anchor overlay at the anchor position (or at its waypoint). */
	public void setAnchorLocation(boolean fromWaypoint) {
		if (anchorLayer == null)
			return;
		Waypoint waypoint = AFTrack.anchorWaypoint;
		if (fromWaypoint && waypoint != null) {
			anchorPoint.setLatLon(waypoint.latitude, waypoint.longitude);
			anchorLayer.setLocation(new GeoPoint(anchorPoint.latE6, anchorPoint.lonE6));
		} else {
			anchorLayer.setLocation(new GeoPoint(AFTrack.anchorLocation));
		}
	}

	/** Turns the overlays for the current rotation. */
	public void setOrientationMode(int mode) {
		orientationMode = mode;
		redraw();
	}

	/** Shows the route panel for the current route. */
	public void showRoute() {
		switchContainer(10);
		setCenterType(2);
		applyCenterType(2);
	}

	/** Applies the route-following settings: keep the screen on while following. */
	public void applyRouteSettings() {
		if (contentParent != null)
			contentParent.setKeepScreenOn(keepLight || FileUtils.isKeepScreenOnEnabled(getActivity()));
		refreshAll();
	}

	/* -------------------------------------------------------------------------------- refresh */

	/** Reads the map preferences: units, rotation, lock, double tap. */
	public void updateFromPrefs() {
		Context context = getActivity();
		if (context == null)
			return;
		distanceUnit = GPSPrefs.getDistFormat(context);
		areaUnit = GPSPrefs.getAreaFormat(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mapMode = prefs.getBoolean("targetup", false) ? 3 : prefs.getBoolean("courseup", false) ? 2 : 1;
		lockComplete = prefs.getBoolean("maplock", false);
		locked = lockComplete;
		if (mapView != null)
			mapView.doubleTapEnabled = prefs.getBoolean("mapdoubletap", true);
		if (contentParent != null)
			contentParent.setKeepScreenOn(keepLight || FileUtils.isKeepScreenOnEnabled(context) || pendingReset);
		for (OverlayBase layer : layerViews)
			layer.getPrefs();
	}

	/** Redraws the map and its overlays. */
	public static void refreshMap() {
		MapView view = mapView;
		if (view != null)
			view.postInvalidate();
		MapFragmentBase fragment = activeFragment;
		if (fragment != null) {
			for (OverlayBase layer : fragment.layerViews)
				layer.postInvalidate();
			if (mapContainer != null)
				mapContainer.postInvalidate();
		}
	}

	public static void refreshIfLocked() {
		if (lockComplete)
			refreshMap();
	}

	/** Moves the centre as the centre type asks and redraws. */
	public void refreshAll() {
		// a refresh queued before this map was made (AFTrack.resetMapFragment adds it later) has nothing to move: onResume refreshes it
		if (!initialized)
			return;
		if (centerMode != 7)
			applyCenterType(centerMode);
		// the boat marker follows the tracker's position
		for (OverlayBase layer : layerViews)
			if (layer instanceof CompassOverlay && AFTrack.getMapSettings() != null)
				((CompassOverlay) layer).setLocation(new GeoPoint(AFTrack.getMapSettings()));
			// the waypoints drawn are the manager's list, which an import or a reload puts anew in its place
			else if (layer instanceof WaypointOverlay2 && ((WaypointOverlay2) layer).points != WaypointManager.waypoints) {
				((WaypointOverlay2) layer).points = WaypointManager.waypoints;
				layer.setStartIndex(getTileZoom());
			}
		// the overlay chosen later starts at the map centre
		if (overlayLayer != null)
			overlayLayer.setLocation(getMapCenter());
		if (trackLayer != null) {
			TrackManager.setMapView(trackLayer);
			RouteManager.updateTrackOverlay(trackLayer);
		}
		refreshMap();
	}

	public void refresh() {
		refreshAll();
	}

	/** Centres with the given centre type and redraws. */
	public void refresh(int centerType) {
		setCenterType(centerType);
		refreshAll();
	}

	public void refreshMapView() {
		refreshAll();
	}

	public void redraw() {
		refreshMap();
	}

	/** Reloads the overlays' settings and redraws them. */
	public void refreshLayers() {
		for (OverlayBase layer : layerViews) {
			layer.reset();
			layer.getPrefs();
		}
		refreshMap();
	}

	/* ------------------------------------------------------------------------ map and sources */

	/** The title of the current map. */
	public String getMapName() {
		MapInfo map = MapManager.currentMap;
		return map != null && map.title != null ? map.title : mapName;
	}

	/** The attribution of the current map. */
	public String getMapCredits() {
		MapView view = mapView;
		String credits = view != null && view.tileSource != null ? view.tileSource.getAttribution() : null;
		return credits != null ? credits : "";
	}

	/** The unit of the depths the map shows. */
	public String getDepthUnit2() {
		Context context = getActivity() != null ? getActivity() : AFTrack.getAppContext();
		return context.getResources().getStringArray(R.array.entryvalues_list_depthmeasure)[GPSPrefs.getDepthMeasure(context)];
	}

	public static MapInfo getCurrentMap() {
		return MapManager.currentMap;
	}

	/** Shows the online map set at index (MapListFragment's row, -1 the first) and keeps the choice. */
	public void selectMapSource(int index) {
		MapManager.mapZoom = index;
		MapManager.mapSet = MapManager.getMapSet(index);
		MapManager.setCurrentMapId(-1L);
		PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit().putInt("onlinemapselection", index).apply();
		if (mapView != null)
			mapView.showOnline();
		refreshAll();
	}

	/** Shows the map with this id. */
	public void selectOnlineMap(long mapId) {
		MapInfo map = MapManager.findMap(mapId);
		currentMapId = mapId;
		if (map != null && mapView != null)
			mapView.loadMap(map.path, 0, mapId);
		refreshAll();
	}

	/**
	 * Puts the selected point at a distance (in the distance unit) and bearing (degrees) from the
	 * current waypoint, or from the position when there is none, and centres on it.
	 */
	public void setPositionFromInput(String distanceText, String bearingText, boolean googleKeyboard) {
		double distance;
		double bearing;
		try {
			distance = Double.parseDouble(distanceText.trim().replace(',', '.'));
			bearing = Double.parseDouble(bearingText.trim().replace(',', '.'));
		} catch (NumberFormatException | NullPointerException e) {
			return;
		}
		double km = distanceUnit == 0 ? distance * 1.852 : distanceUnit == 1 ? distance * 1.609344 : distance;
		double latitude;
		double longitude;
		Waypoint waypoint = WaypointManager.currentWaypoint;
		if (waypoint != null) {
			latitude = waypoint.latitude;
			longitude = waypoint.longitude;
		} else {
			Location location = AFTrack.getMapSettings();
			if (location == null)
				return;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		PointF target = FileUtils.destinationPoint(latitude, longitude, bearing, km * 1000.0, null);
		pendingLatitude = target.y;
		pendingLongitude = target.x;
		selectedPoint.setLatLon(target.y, target.x);
		setCenterType(7);
		centerOn(target.y, target.x);
		refreshMap();
	}

	/* -------------------------------------------------------------------------------- dialogs */

	public void showWaypointDialog(int index, Waypoint waypoint) {
		if (waypoint == null || getActivity() == null)
			return;
		curWptNo = index;
		ExtendedLocation position = AFTrack.getMapSettings();
		StringBuilder text = new StringBuilder();
		text.append(formatPosition(waypoint.latitude, waypoint.longitude));
		if (position != null) {
			double distance = TrackManager.distanceBetween(position, waypoint.toRoutePoint()) / 1000.0;
			double bearing = TrackManager.bearingBetween(position, waypoint.toRoutePoint());
			text.append('\n').append(getText(R.string.wpt_dialog_dist)).append(": ")
					.append(GeoFormat.formatDistanceWithUnit(distance, distanceUnit))
					.append('\n').append(getText(R.string.wpt_dialog_bearing)).append(": ")
					.append(GeoFormat.formatBearingDegrees(bearing));
		}
		if (waypoint.description != null && waypoint.description.length() > 0)
			text.append("\n\n").append(Html.fromHtml(waypoint.description));
		showTextDialog(waypoint.name, text.toString());
	}

	public void showAisDialog(ShipInfo ship) {
		showShipInfo(ship);
	}

	public void showShipInfo(ShipInfo ship) {
		if (ship == null)
			return;
		showTextDialog(ship.shipName.length() > 0 ? ship.shipName : ship.mmsi, Html.fromHtml(ship.toString()));
	}

	public void showNvDataDialog(Aircraft aircraft) {
		showAircraftInfo(aircraft);
	}

	public void showAircraftInfo(Aircraft aircraft) {
		if (aircraft == null)
			return;
		StringBuilder text = new StringBuilder();
		text.append("ICAO: ").append(aircraft.icao);
		text.append('\n').append(formatPosition(aircraft.latitude, aircraft.longitude));
		text.append("\nAltitude: ").append(aircraft.altitude).append("\nSpeed: ").append(aircraft.speed)
				.append("\nHeading: ").append(aircraft.heading).append('°');
		showTextDialog(aircraft.flight != null && aircraft.flight.length() > 0 ? aircraft.flight : aircraft.icao,
				text.toString());
	}

	/** Shows the text of an OSM note or a chart object. */
	public void onGeoObjectClicked(OsmNote note) {
		if (note == null)
			return;
		StringBuilder html = new StringBuilder();
		for (Object line : note.htmlLines)
			html.append(line).append("<br/>");
		showHtmlDialog(note.date, html.toString());
	}

	public void showTideChart(OsmNote note, String title) {
		if (note == null)
			return;
		StringBuilder html = new StringBuilder();
		for (Object line : note.htmlLines)
			html.append(line).append("<br/>");
		showHtmlDialog(title, html.toString());
	}

	public void showCurrentChart(OsmNote note) {
		onGeoObjectClicked(note);
	}

	public void showHtmlDialog(String title, String html) {
		Activity activity = getActivity();
		if (activity == null || html == null)
			return;
		WebView web = new WebView(activity);
		web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null)
			builder.setTitle(title);
		builder.setView(web).setPositiveButton(R.string.ok, null).show();
	}

	public void showWebDialog(String title, String url) {
		Activity activity = getActivity();
		if (activity == null || url == null)
			return;
		WebView web = new WebView(activity);
		web.loadUrl(url);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null)
			builder.setTitle(title);
		builder.setView(web).setPositiveButton(R.string.ok, null).show();
	}

	/** Shows the true wind of the own sensors (windType 3). */
	public void showWindDialog() {
		Context context = getActivity();
		if (context == null)
			return;
		GpsTracker tracker = AFTrack.getGpsTracker();
		int unit = MapPrefs.getWindSpeedUnit(context);
		showTextDialog(getString(R.string.windalarm), GeoFormat.formatSpeedWithUnit(tracker.projectedSpeed, unit) + ", "
				+ GeoFormat.formatBearingDegrees(tracker.projectedBearing < 0 ? tracker.projectedBearing + 360 : tracker.projectedBearing));
	}

	private static String formatPosition(double latitude, double longitude) {
		return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
	}

	private void showTextDialog(String title, CharSequence text) {
		Activity activity = getActivity();
		if (activity == null)
			return;
		lockedBeforeDialog = lockComplete;
		new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton(R.string.ok, null).show();
	}
}
