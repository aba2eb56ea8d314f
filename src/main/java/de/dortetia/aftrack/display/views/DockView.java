/*
 * Builds the map screen's dock strip. It inflates one of several layouts chosen by a mode number,
 * binds that layout's widgets and keeps them filled from GPS, waypoint, route and track state.
 * setMode clears the children, inflates the layout, optionally creates a sub-panel (dockContent)
 * and looks up the widgets for the mode. getPrefs loads display formats and panel selections into
 * mostly static fields and sets prefsChanged, so the next updateViews reruns refreshLabels before
 * writing values. invalidate drives updateViews. Static fields (dockMode, formats, position text
 * views) let the static updateGpsText write position text without an instance.
 */
package de.dortetia.aftrack.display.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.ui2.PreferenceChoiceClickListener;
import app.elevation.MapAttributeParser;
import app.engine.BRouterHelper;
import app.files.FileUtils;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.gps.LocationRegistry;
import app.handlers.TaskHandler;
import app.settings.EditorApplyHelper;
import app.track.ExtendedLocation;
import app.track.GpsTracker;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.TrackHandler;
import util.StringUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Dock view
 */
public final class DockView extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Bound only when setMode runs for mode 0 and not cleared when the mode changes, so
	 * updateGpsText also checks dockMode before writing. Written by both
	 * updateGpsText/updateCenterText and updateViews.
	 */
	public static VerticalTextView positionText;
	public static VerticalTextView positionRestText;

	/**
	 * The map centre formatted to six decimals, for example "52.520008:13.404954". It is compared
	 * with lastCoordText so that a background lookup starts only when the centre has moved.
	 */
	public static String coordText;

	/** Location format (DDMMSS tec) */
	public static int locFormat;
	/**
	 * Chooses the mode-2 content in setMode and findViews: below 2 a profile chart, 2 a list of
	 * location fixes, any other value the direction/speed profile. In the chart, 1 prefers the
	 * preview route, then the current route, then the track, while 0 always shows the current
	 * track.
	 */
	public int profileMode;
	/**
	 * Index into entryvalues_list_speedformat for unit labels and into GeoFormat speed formatting,
	 * so it must be a valid index into that array.
	 */
	public static int speedFormat; // kn/h or km/h
	/**
	 * Index into entryvalues_list_distformat for every distance unit label and for
	 * GeoFormat.formatDistance, so it must be a valid index into that array.
	 */
	public static int distFormat;
	/**
	 * Loaded from GPSPrefs.getAltMeasure and passed only to the altitude formatters in this class.
	 */
	public static int bearingFormat;

	/** How to show position: none or raw gps data or center data */
	public static int positionMode;

	/**
	 * Selects the layout in setMode and the branch in refreshLabels and updateViews. The
	 * constructor, setMode and handleFling all write it, and because it is static every instance
	 * sees the last value written.
	 */
	public static int dockMode;

	public int maxDockIndex;

	/**
	 * Set to 40 by getPrefs whenever the BigLabelView panels are bound, and used for both their
	 * value and unit text sizes.
	 */
	public int bigTextSize;

	/**
	 * Returns the static mode, so all instances report the same value.
	 */
	public int getDockMode() {
		return dockMode;
	}

	/**
	 * Raised by getPrefs and consumed by updateViews, which calls refreshLabels and then clears
	 * it. Because it is static, one reload refreshes labels on whichever instance updates next.
	 */
	public static boolean prefsChanged;

	public SmallLabelView rteNameView;
	public SmallLabelView rteDistView;
	public SmallLabelView rtePointsView;
	public SmallLabelView rteNextPointView;
	public SmallLabelView rteNextDistView;
	public SmallLabelView rteTotalView;
	public SmallLabelView rteTtgView;
	/**
	 * Shows one of eight 45° sector arrows, or the finish image at the last route point (mode 3).
	 */
	public ImageView directionImage;
	/**
	 * Bar whose height updateViews scales down as the next route point gets closer than 0.2
	 * distance units.
	 */
	public ImageView distanceImage;

	public SmallLabelView wptNameView;
	public SmallLabelView wptDistView;
	public SmallLabelView wptXteView;
	public SmallLabelView wptVmgView;
	public SmallLabelView wptBearingView;

	public CompassView wptCompass;
	public CompassView routeCompass;

	public RelativeLayout dockGpsLayout;
	public ImageView gpsOkImage;
	public ImageView gpsNotImage;
	public BigView bigTopView;
	public BigView bigDownView;
	public BigView bigDown2View;
	public BigView bigDown3View;

	public BigLabelView bigTopLabel;
	public BigLabelView bigDownLabel;
	public BigLabelView bigDown2Label;
	public BigLabelView bigDown3Label;

	public ImageView settingsButton;
	public ImageView overlayButton;
	public ImageView mapSelectButton;

	public ListView aisList;
	public ProfileView profileView;

	public GestureDetector gestureDetector;
	/**
	 * Sub-panel created in setMode for modes 1, 3, 6, 30, 31 and 32. When it is set, updateViews
	 * calls its update and stops there except in mode 3.
	 */
	public DockView2 dockContent;
	public ProfileDirectonSpeedView dirProfileView;
	public MapItemAdapter aisAdapter;
	/**
	 * Set in onLayout: 0 when the dock is wider than tall, otherwise 1. handleFling reads it to
	 * choose the swipe axis.
	 */
	public int orientation;

	/**
	 * One shared Location reused by updateGpsText and updateViews to avoid allocating on every
	 * update. Its contents are overwritten on each call, so nothing may keep a reference to it.
	 */
	public static final Location scratchLocation = new Location("new");
	/**
	 * Makes setMode, refreshLabels and updateViews use the BigView widgets for mode 5 instead of
	 * the BigLabelView ones.
	 */
	public final boolean useBigViews = true;
	/**
	 * Old setting that getPrefs converts into profile mode 2 and then switches off.
	 */
	public boolean useAisDock;

	/**
	 * Which value each of the four mode-5 panels shows. The initial values match the defaults
	 * getPrefs uses for its keys, and showSelectionDialog reads these to preselect the current
	 * choice.
	 */
	public static int bigTopPref;
	public static int bigDownPref = 2;
	public static int bigDown2Pref = 1;
	public static int bigDown3Pref = 4;

	/**
	 * The last centre string that triggered a lookup. The constructor resets it to "", which never
	 * equals a formatted coordinate, so the first update always starts a lookup.
	 */
	public static String lastCoordText;
	public final Context context;
	/**
	 * Last route course drawn in mode 3. An unchanged course skips redrawing the arrow, and the
	 * difference from it picks the arrow sector.
	 */
	public double lastBearing;

	
	/**
	 * Keeps the activity as context, which updateViews later casts back to Activity to post work
	 * to the UI thread. setMode runs before getPrefs: the layout and widgets must exist so
	 * getPrefs can push the stored panel selections into them. Until then setMode uses whatever
	 * big-panel values the static fields already hold.
	 */
	public DockView(Activity activity, int dockMode) {
		super(activity);
		new Paint();
		new Rect();
		float factor = Resources.getSystem().getDisplayMetrics().density;
		context = activity;
		DockView.dockMode = dockMode;
		maxDockIndex = 6;
		lastBearing = 0;

		if (dockMode != 0)
			maxDockIndex = dockMode;

		lastCoordText = "";
		setMode(dockMode);
		getPrefs();
	}

	/**
	 * Static position update used when a new point arrives; it acts only in mode 0 once the
	 * position views are bound. The point is copied into scratchLocation. Position mode 0 clears
	 * both lines and 2 leaves them as they are. Mode 4 starts a map lookup when the current map
	 * file ends in ".map", and mode 5 a routing lookup when the BRouterHelper version check
	 * passes. Otherwise, and for the remaining modes, the point is formatted directly.
	 */
	public static void updateGpsText(GeoPoint gp) {
		if (dockMode == 0 && positionText != null) {
			Location loc = scratchLocation;
			loc.setLatitude(gp.getLatitude());
			loc.setLongitude(gp.getLongitude());
			switch (positionMode) {
			case 0:
				positionText.setText("");
				positionRestText.setText("");
				break;
			case 2:
				break;
			case 4:
				// Load location asynchronously and update display
				MapInfo mapInfo = MapManager.currentMap;
				if (mapInfo != null && mapInfo.path.endsWith(".map")) {
					asyncLocationUpdate(loc);
				} else {
					updateCenterText(loc);
				}
				break;
			case 5:
				// Load location asynchronously and update display
				if (BRouterHelper.checkRoutingAppVersion(AFTrack.getAppContext())) {
					asyncBRLocationUpdate(loc);
				} else {
					updateCenterText(loc);
				}
				break;
			default:
				updateCenterText(loc);
				break;
			}
		}
	}

	/**
	 * Replaces the passed location with the map centre, so gp is ignored on this path. A new
	 * thread running RouteRunnable(1) with a main-looper handler is started only when the centre
	 * string changed; repeated calls with an unchanged centre start none.
	 */
	private static void asyncBRLocationUpdate(Location loc) {
		loc.set(MapFragmentBase.getCenterLocation());
		coordText = String.format("%7.6f:%7.6f", loc.getLatitude(), loc.getLongitude());

		if (!lastCoordText.equals(coordText)) {
			lastCoordText = coordText;

			TrackHandler uihandler = new TrackHandler(Looper.getMainLooper(), 8);
			Thread thread = new Thread(new RouteRunnable(1, uihandler));
			thread.start();
		}
	}

	/**
	 * Same centre-change test as asyncBRLocationUpdate, but the thread runs RouteRunnable(0) with
	 * a handler built with 7.
	 */
	private static void asyncLocationUpdate(Location loc) {
		String mapPath = AFTrack.mapPath;
		loc.set(MapFragmentBase.getCenterLocation());
		coordText = String.format("%7.6f:%7.6f", loc.getLatitude(), loc.getLongitude());

		if (!lastCoordText.equals(coordText)) {
			lastCoordText = coordText;

			TrackHandler uihandler = new TrackHandler(Looper.getMainLooper(), 7);
			Thread thread = new Thread(new RouteRunnable(0, uihandler));
			thread.start();
		}
	}

	/**
	 * Writes formatted coordinates into positionText and clears the second line. Formats below 3
	 * move the last character of each part (the hemisphere mark) after the number, dropping the
	 * two characters before it: "52 31 12 N" becomes "52 31 12" and 'N'. An empty second part
	 * gives a blank mark. Format 3 shows the two parts on two lines and format 5 only the first.
	 * Formats 4 and above 5 leave positionText unchanged.
	 */
	private static void updateCenterText(Location loc) {
		String[] fmtLoc = GeoFormat.formatLocation(loc, locFormat);

		positionRestText.setText("");

		if (locFormat < 3) {
			char mark = fmtLoc[0].charAt(fmtLoc[0].length() - 1);
			char mark2 = fmtLoc[1].length() == 0 ? ' ' : fmtLoc[1].charAt(fmtLoc[1].length() - 1);
			String left = fmtLoc[0].substring(0, fmtLoc[0].length() - 2);
			String right = fmtLoc[1].length() == 0 ? "" : fmtLoc[1].substring(0, fmtLoc[1].length() - 2);
			positionText.setText(left + " " + mark + "\n" + right + " " + mark2);
		} else if (locFormat == 3) {
			positionText.setText(fmtLoc[0] + "\n" + fmtLoc[1]);
		} else if (locFormat == 5) {
			positionText.setText(fmtLoc[0]);
		}
	}

	/**
	 * Steps the dock mode on a swipe along the long axis: X in landscape, Y in portrait. A move of
	 * under 100 px returns false so the gesture is treated as unhandled. Moving toward larger
	 * coordinates increments AFTrack.defaultViewMode and the other way decrements it, wrapping 6→0
	 * and 0→6; for example 6 plus one becomes 7 and then 0. The new mode is then applied through
	 * DockFragment.runOnDock and saved with FileUtils.setDockMode.
	 */
	public final boolean handleFling(MotionEvent e1, MotionEvent e2) {
		// orientation 0 is landscape, 1 is portrait
		boolean horiz = orientation == 0;
		if (horiz) {
			if (Math.abs(e1.getX() - e2.getX()) < 100)
				return false;
			if (e1.getX() < e2.getX()) {
				if (++AFTrack.defaultViewMode > 6)
					AFTrack.defaultViewMode = 0;
			} else {
				if (--AFTrack.defaultViewMode < 0)
					AFTrack.defaultViewMode = 6;
			}
		} else {
			if (Math.abs(e1.getY() - e2.getY()) < 100)
				return false;
			if (e1.getY() < e2.getY()) {
				if (++AFTrack.defaultViewMode > 6)
					AFTrack.defaultViewMode = 0;
			} else {
				if (--AFTrack.defaultViewMode < 0)
					AFTrack.defaultViewMode = 6;
			}
		}
		dockMode = AFTrack.defaultViewMode;
		DockFragment.runOnDock(dockMode);
		FileUtils.setDockMode(AFTrack.getAppContext(), dockMode);
		return true;
	}

	/**
	 * Sets the fixed label and unit texts for the current mode. Modes 1 and 30 need nothing here,
	 * because their panels fill themselves. The null checks cover widgets that are bound only
	 * after setMode has built that mode's layout.
	 */
	public final void refreshLabels() {
		final Resources res = AFTrack.getAppContext().getResources();
		switch (dockMode) {
		case 1:
		case 30:
			break;
		case 5:
			// Calling getPrefs here raises prefsChanged again. updateViews clears the flag only
			// after this method returns, so the reload does not cause another refresh.
			getPrefs();
			if (useBigViews) {
				if (bigTopView == null)
					break;
				bigTopView.getPrefs();
				bigDownView.getPrefs();
				bigDown2View.getPrefs();
				bigDown3View.getPrefs();
			} else {
				if (bigTopLabel == null)
					break;
				bigTopLabel.getPrefs();
				bigDownLabel.getPrefs();
				bigDown2Label.getPrefs();
				bigDown3Label.getPrefs();
			}
			break;
		case 4:
			if (wptNameView == null)
				break;
			wptNameView.setLabelText("");
			wptNameView.setUnitText("");
			wptNameView.setText("");
			wptDistView.setLabelText(res.getString(R.string.dock_wpt_distance_label));
			// The distance, speed and unit labels are chosen by indexing resource arrays with the
			// stored formats.
			wptDistView.setUnitText(res.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
			wptBearingView.setLabelText(res.getString(R.string.dock_wpt_bearing_label));
			wptBearingView.setUnitText("\u00B0"); // Degree symbol
			wptXteView.setLabelText(res.getString(R.string.dock_wpt_xte_label));
			wptXteView.setUnitText(res.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
			wptVmgView.setLabelText(res.getString(R.string.dock_wpt_vmc_label));
			wptVmgView.setUnitText(res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
			break;
		case 3:
			if (rteNameView == null)
				break;
			rteNameView.setLabelText("");
			rteNameView.setUnitText("");
			rteNameView.setText("");

			rteDistView.setLabelText(res.getString(R.string.dock_rte_dist_label));
			rtePointsView.setLabelText(res.getString(R.string.dock_trk_height_label));
			rteTotalView.setLabelText(res.getString(R.string.dock_rte_total_label));
			rteTtgView.setLabelText(res.getString(R.string.dock_rte_ttg_label));
			rteNextPointView.setLabelText(res.getString(R.string.dock_rte_nextpoint_label));
			rteNextDistView.setLabelText(res.getString(R.string.dock_rte_nextdist_label));

			rteDistView.setUnitText(res.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
			rtePointsView.setText("");
			rteTotalView.setUnitText(res.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
			rteTtgView.setText("");
			rteNextPointView.setText("");
			rteNextDistView.setUnitText(res.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
			// The route compass is given the map-settings location and the current compass setting
			// on every label refresh, not only when it is bound.
			routeCompass.setLocation(AFTrack.getMapSettings());
			routeCompass.setCompassUse(MainTabActivity.compassUse);
			break;
		}
	}

	/**
	 * Writes live values into the widgets of the current mode; invalidate calls it. It does
	 * nothing until AFTrack.instance exists, and it reruns refreshLabels first if preferences were
	 * reloaded since the last call.
	 */
	public final void updateViews() {
		long now = System.currentTimeMillis();
		if (AFTrack.instance == null)
			return;
		if (prefsChanged) {
			refreshLabels();
			// Cleared only after refreshLabels, because in mode 5 refreshLabels calls getPrefs,
			// which sets the flag again.
			prefsChanged = false;
		}

		// Delegate to sub-panel
		if (dockContent != null) {
			// A dock with its own panel handles all updates, so the mode switch below runs only
			// for panel-less docks and for the route dock (mode 3), whose route fields sit beside its hints.
			dockContent.update();
			if (dockMode != 3)
				return;
		}

		GpsTracker gps = AFTrack.getGpsTracker();
		switch (dockMode) {
		case 0:
			if (positionText != null) {
				String[] fmtLoc = null;
				// Position mode 2 shows the GPS fix from the map settings with altitude and
				// accuracy lines. Mode 3 does the same when the centre type is 0 and otherwise
				// shows the map centre. Mode 4 uses a map lookup for .map or .000 files. Mode 5
				// clears both lines. Other modes format the map centre.
				switch (positionMode) {
				case 0:
					positionText.setText("");
					positionRestText.setText("");
					break;
				case 2:
					fmtLoc = GeoFormat.formatLocation(AFTrack.getMapSettings(), locFormat);
					positionRestText.setText(GeoFormat.formatAltitudeWithUnit(gps.getGpsAltitude(), bearingFormat) + "\n"
							+ GeoFormat.formatAltitudeUnit(AFTrack.getMapSettings().getAccuracy(), bearingFormat));
					break;
				case 3:
					if (MapFragmentBase.getCenterType() == 0) {
						fmtLoc = GeoFormat.formatLocation(AFTrack.getMapSettings(), locFormat);
						positionRestText.setText(GeoFormat.formatAltitudeWithUnit(gps.getGpsAltitude(), bearingFormat) + "\n"
								+ GeoFormat.formatAltitudeUnit(AFTrack.getMapSettings().getAccuracy(), bearingFormat));
					} else {
						fmtLoc = GeoFormat.formatLocation(MapFragmentBase.getCenterLocation(), locFormat);
						positionRestText.setText("");
					}
					break;
				case 4:
					// Load location asynchronously and update display
					MapInfo mapInfo = MapManager.currentMap;
					if (mapInfo != null && (mapInfo.path.endsWith(".map") || MapManager.currentMap.path.endsWith(".000"))) {
						Location loc = scratchLocation;
						loc.set(MapFragmentBase.getCenterLocation());
						coordText = String.format("%7.6f:%7.6f", loc.getLatitude(), loc.getLongitude());

						if (!lastCoordText.equals(coordText)) {
							lastCoordText = coordText;
							// Unlike updateGpsText, this path posts a DelayedTask to the UI thread
							// instead of starting a thread. fmtLoc stays null here, so the block
							// below leaves positionText for that task to fill.
							new TaskHandler(this, Looper.getMainLooper(), 10);
							((Activity) context).runOnUiThread(new DelayedTask(this, 1));
						}
					} else {
						fmtLoc = GeoFormat.formatLocation(MapFragmentBase.getCenterLocation(), locFormat);
						positionRestText.setText("");
					}
					break;
				case 5:
					positionText.setText("");
					positionRestText.setText("");
					break;
				default:
					fmtLoc = GeoFormat.formatLocation(MapFragmentBase.getCenterLocation(), locFormat);
					positionRestText.setText("");
					break;
				}
				// fmtLoc is null for position modes 0 and 5 and for a started lookup, so the text
				// set above is not overwritten. The splitting matches updateCenterText.
				if (fmtLoc != null) {
					if (locFormat < 3) {
						char mark2 = fmtLoc[0].charAt(fmtLoc[0].length() - 1);
						char mark3 = fmtLoc[1].length() == 0 ? ' ' : fmtLoc[1].charAt(fmtLoc[1].length() - 1);
						String left2 = fmtLoc[0].substring(0, fmtLoc[0].length() - 2);
						String right2 = fmtLoc[1].length() == 0 ? "" : fmtLoc[1].substring(0, fmtLoc[1].length() - 2);
						positionText.setText(left2 + " " + mark2 + "\n" + right2 + " " + mark3);
					} else if (locFormat == 3) {
						positionText.setText(fmtLoc[0] + "\n" + fmtLoc[1]);
					} else if (locFormat == 5) {
						positionText.setText(fmtLoc[0]);
					}
				}
			}
			// The GPS indicator appears only in fullscreen. A fixQuality of 0 shows the no-fix
			// image and 1 the fix image; any other value keeps the previous visibility.
			if (!AFTrack.fullscreen) {
				dockGpsLayout.setVisibility(View.GONE);
				gpsOkImage.setVisibility(View.GONE);
				gpsNotImage.setVisibility(View.GONE);
			} else {
				dockGpsLayout.setVisibility(View.VISIBLE);
				int gpsPanelMode = AFTrack.getGpsTracker().fixQuality;
				if (gpsPanelMode == 0) {
					gpsOkImage.setVisibility(View.INVISIBLE);
					gpsNotImage.setVisibility(View.VISIBLE);
				} else if (gpsPanelMode == 1) {
					gpsOkImage.setVisibility(View.VISIBLE);
					gpsNotImage.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case 30:
			break;
		case 4:
			if (wptNameView == null)
				return;
			wptCompass.setMagNorth((float) gps.magneticBearing);
			Waypoint wp = WaypointManager.currentWaypoint;

			if (wp != null) {
				wptNameView.setLabelText(wp.name);

				TrackPoint rp = WaypointManager.currentWaypoint.toRoutePoint();
				ExtendedLocation gpsloc = gps.location;

				// Straight-line distance from the GPS location to the waypoint, divided by 1000
				// before formatting.
				double distBirdflight = TrackManager.distanceBetween(gpsloc, rp) / 1000.;
				wptDistView.setText(GeoFormat.formatDistance(distBirdflight, distFormat));

				double bearing = TrackManager.bearingBetween(gpsloc, WaypointManager.currentWaypoint.toRoutePoint());
				wptBearingView.setText(GeoFormat.formatBearing(bearing));

				// In map state 2 the text fields switch to route values. Hours are the route
				// distance divided by knotsToKmh of the best speed, then converted to
				// milliseconds. For example, 15 distance units at a converted speed of 10 give 1.5
				// h, which is 5,400,000 ms and shows as 1:30.
				if (AFTrack.mapState == 2) {
					float maxSpeedKn = (float) AFTrack.getGpsTracker().getBestSpeed();

					// Time to target
					double distance = RouteCalculator.routeDistance / 1000.;
					double hours = distance / GeoFormat.knotsToKmh(maxSpeedKn);
					long time = (long) (hours * 3.6E06);
					// Reading the milliseconds as a UTC calendar time splits them into hours and
					// minutes. Past 24 h the elapsed days are added back: 30 h is 108,000,000 ms,
					// day-of-month 2 (day index 1), hour 6, giving 6 + 24 = 30.
					Calendar cal = new GregorianCalendar();
					cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
					cal.setTimeInMillis(time);

					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int day = cal.get(Calendar.DATE) - 1;
					int minutes = cal.get(Calendar.MINUTE);

					hour = time > 24 * 60 * 60 * 1000 ? hour + 24 * day : hour;

					double avgSpeed = WaypointManager.getAverageSpeed();
					// The h:mm value is shown only when the waypoint average speed is positive;
					// otherwise "∞" appears before the speed.
					String eta = avgSpeed > 0 ? String.format("%d:%02d", hour, minutes) : "\u221E";
					wptXteView.setText(GeoFormat.formatDistance(WaypointManager.distanceToCurrentWaypoint(), distFormat));
					wptVmgView.setText(StringUtils.builderOf(eta, " | ").append(GeoFormat.formatSpeedNumber(avgSpeed, speedFormat)).toString());
					// Replaces the straight-line distance written above with the route distance
					// while in state 2.
					wptDistView.setText(GeoFormat.formatDistance(distance, distFormat));
				} else {
					wptXteView.setText("-");
					wptVmgView.setText("-");
				}
				// Compass mode 2 in map state 2 and 1 otherwise; mode 0 is used when there is no
				// waypoint.
				wptCompass.setWaypointMode(AFTrack.mapState == 2 ? 2 : 1);
				wptCompass.setBearing((float) TrackManager.bearingBetween(gpsloc, WaypointManager.currentWaypoint.toRoutePoint()));
			} else {
				wptNameView.setLabelText(R.string.none);
				wptDistView.setText("0");
				wptBearingView.setText("0");
				wptXteView.setText("-");
				wptVmgView.setText("-");
				wptCompass.setWaypointMode(0);
			}
			wptCompass.invalidate();
			break;
		case 3:
			if (rteNameView == null)
				return;

			routeCompass.setMagNorth((float) gps.magneticBearing);
			if (RouteManager.getCurrentRoute() != null) {
				rteNameView.setLabelText(RouteManager.getCurrentRoute().trackName);
				rteDistView.setText(GeoFormat.formatDistance(RouteManager.getCurrentRoute().getElapsedSeconds(), distFormat));
				// Anchored branch: recalculates the course, shows point index/count, and gives the
				// remaining distance as cumulative route distance plus distance to the next point.
				// It returns early, so routeCompass is not invalidated on this path.
				if (AFTrack.anchorSet) {
					rteNextPointView.setUnitText(new StringBuffer().append(RouteManager.currentPointIndex + 1).append(" / ").append(RouteManager.getCurrentRoute().pointCount).toString());
					RouteCalculator.updateCourse();
					double distToNextRtePoint = RouteCalculator.routeDistance / 1000.;
					rteNextDistView.setText(GeoFormat.formatDistance(distToNextRtePoint, distFormat));
					double distRemaining = (RouteManager.cumulativeDistance / 1000.) + distToNextRtePoint;
					rteTotalView.setText(GeoFormat.formatDistance(distRemaining, distFormat));
					double course = GeoFormat.normalizeDegrees(RouteManager.currentWaypoint != null ? RouteManager.currentWaypoint.heading : 0.);
					// If the course is unchanged and this is not the last point, the arrow stays
					// as drawn and the method returns.
					if (course == lastBearing && RouteManager.currentPointIndex != RouteManager.getCurrentRoute().pointCount - 1)
						return;

					double rotation = GeoFormat.normalizeDegrees(course - lastBearing);
					lastBearing = course;

					// Huge switch for direction img, one image per 45 degree sector
					double sector = rotation + 22.5;
					int idx = (int) ((sector > 360 ? sector - 360 : sector) / 45);
					if (RouteManager.currentWaypoint != null)
						RouteManager.currentWaypoint.getTrack();
					idx = idx > 7 ? 0 : idx;

					if (RouteManager.currentPointIndex == RouteManager.getCurrentRoute().pointCount - 1) {
						directionImage.setImageResource(R.drawable.r_finish);
					} else {
						if (idx == 0)
							directionImage.setImageResource(R.drawable.r_n);
						else if	(idx == 1) directionImage.setImageResource(R.drawable.r_ne);
						else if (idx == 2) directionImage.setImageResource(R.drawable.r_e);
						else if (idx == 3) directionImage.setImageResource(R.drawable.r_se);
						else if (idx == 4) directionImage.setImageResource(R.drawable.r_s);
						else if (idx == 5) directionImage.setImageResource(R.drawable.r_sw);
						else if (idx == 6) directionImage.setImageResource(R.drawable.r_w);
						else if (idx == 7) directionImage.setImageResource(R.drawable.r_nw);
					}
					return;
				} else if (AFTrack.followPosition) {
					rteTtgView.setUnitText("0:00");
					rtePointsView.setUnitText("-");
					rtePointsView.setUnitText(" /" + GeoFormat.formatAltitude(RouteManager.getCurrentRoute().altitudeTop, bearingFormat) + " \\"
							+ GeoFormat.formatAltitudeWithUnit(RouteManager.getCurrentRoute().altitudeBase, bearingFormat));
					rteNextPointView.setUnitText(new StringBuffer().append(RouteManager.currentPointIndex + 1).append(" / ").append(RouteManager.getCurrentRoute().pointCount).toString());
					double distToNextRtePoint = RouteCalculator.routeDistance / 1000.;
					rteNextDistView.setText(GeoFormat.formatDistance(distToNextRtePoint, distFormat));
					double distRemaining = (RouteManager.cumulativeDistance / 1000.) + distToNextRtePoint;
					rteTotalView.setText(GeoFormat.formatDistance(distRemaining, distFormat));

					// Ttg (hh:mm)
					float maxSpeedKn = (float) AFTrack.getGpsTracker().getBestSpeed();
					double hours = distRemaining / GeoFormat.knotsToKmh(maxSpeedKn);
					long time = (long) (hours * 3.6E06);
					Calendar cal = new GregorianCalendar();
					cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
					cal.setTimeInMillis(time);

					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int day = cal.get(Calendar.DATE) - 1;
					int minutes = cal.get(Calendar.MINUTE);
					hour = time > 24 * 60 * 60 * 1000 ? hour + 24 * day : hour;
					String min = String.format("%d:%02d", hour, minutes);
					rteTtgView.setUnitText(min);

					// Update picture
					Rect imageBounds = new Rect(0, 0, 0, 0);
					directionImage.getDrawingRect(imageBounds);

					ViewGroup.LayoutParams params = distanceImage.getLayoutParams();
					int newHeight = imageBounds.bottom;
					// Below 0.2 units the bar shrinks linearly. For example, with a 100 px arrow
					// and 0.05 to go, the height is 100 / 0.2 × 0.05 = 25 px.
					newHeight = distToNextRtePoint < 0.2 ? (int) (newHeight / 0.2 * (distToNextRtePoint)) : newHeight;
					params.height = newHeight;
					params.width = 10;
					distanceImage.setLayoutParams(params);

					// Bearing to target
					final TrackPoint currentTarget = RouteManager.getCurrentTargetPoint();
					ExtendedLocation current = gps.location;
					// The arrow here points to the current target. Subtracting the bearing from
					// 360, adding the waypoint heading and 22.5 gives the sector. For example, a
					// bearing of 90 with heading 0 gives 292.5 / 45 = 6, west.
					double bearing = 360 - TrackManager.bearingBetween(current, currentTarget);
					double ld = (bearing + (RouteManager.currentWaypoint == null ? 0 : RouteManager.currentWaypoint.heading)) + 22.5;
					double ldd = ld > 360 ? ld - 360 : ld;
					int idx2 = (int) ((ldd) / 45);
					idx2 = idx2 > 7 ? 0 : idx2;
					if (RouteManager.currentPointIndex == RouteManager.getCurrentRoute().pointCount - 1)
						directionImage.setImageResource(R.drawable.r_finish);
					else if (idx2 == 0) directionImage.setImageResource(R.drawable.r_n);
					else if (idx2 == 1) directionImage.setImageResource(R.drawable.r_ne);
					else if (idx2 == 2) directionImage.setImageResource(R.drawable.r_e);
					else if (idx2 == 3) directionImage.setImageResource(R.drawable.r_se);
					else if (idx2 == 4) directionImage.setImageResource(R.drawable.r_s);
					else if (idx2 == 5) directionImage.setImageResource(R.drawable.r_sw);
					else if (idx2 == 6) directionImage.setImageResource(R.drawable.r_w);
					else if (idx2 == 7) directionImage.setImageResource(R.drawable.r_nw);
					routeCompass.setWaypointMode(1);
					routeCompass.setBearing((float) TrackManager.bearingBetween(current, RouteManager.getCurrentTargetPoint()));
				} else {
					rteTotalView.setText("0");
					rteTtgView.setUnitText("-");
					rtePointsView.setUnitText(" /" + GeoFormat.formatAltitude(RouteManager.getCurrentRoute().ascent, bearingFormat) + " \\"
							+ GeoFormat.formatAltitudeWithUnit(RouteManager.getCurrentRoute().descent, bearingFormat));
					rteNextPointView.setUnitText("" + RouteManager.getCurrentRoute().pointCount);
					rteNextDistView.setText("-");
					routeCompass.setWaypointMode(0);
				}

			} else {
				rteNameView.setLabelText(R.string.none);
				rteDistView.setText("0");
				rtePointsView.setUnitText("-");
				rteTotalView.setText("0");
				rteTtgView.setUnitText("-");
				rteNextPointView.setUnitText("-");
				rteNextDistView.setText("-");
				routeCompass.setWaypointMode(0);
			}

			routeCompass.invalidate();
			break;

		case 5:
			// BigView panels are only invalidated. The label variant first has each panel refresh
			// its value, then redraws.
			if (useBigViews) {
				bigTopView.invalidate();
				bigDownView.invalidate();
				bigDown2View.invalidate();
				bigDown3View.invalidate();
			} else {
				if (bigTopLabel == null)
					break;
				bigTopLabel.refreshValue();
				bigDownLabel.refreshValue();
				bigDown2Label.refreshValue();
				bigDown3Label.refreshValue();
				bigTopLabel.invalidate();
				bigDownLabel.invalidate();
				bigDown2Label.invalidate();
				bigDown3Label.invalidate();
			}
			break;
		case 2:
			// findViews binds exactly one of profileView, dirProfileView and aisList, so only one
			// of these three branches runs.
			if (profileView != null) {
				if (profileMode == 1) {
					if (RouteManager.getPreviewRoute() != null) {
						// The chart data is replaced only when the route's start time differs or
						// routeChanged is set. The flag is cleared after the reload so the next
						// update does not reload again.
						if (profileView.getTrackData() == null || RouteManager.getPreviewRoute().startMillis != profileView.getTrackData().startMillis) {
							profileView.setTrackData(RouteManager.getPreviewRoute());
						}
					} else if (RouteManager.getCurrentRoute() != null) { // update if track is present
						if (profileView.getTrackData() == null || RouteManager.getCurrentRoute().startMillis != profileView.getTrackData().startMillis || RouteManager.routeChanged) {
							profileView.setTrackData(RouteManager.getCurrentRoute());
							RouteManager.routeChanged = false;
						}
					} else {
						profileView.setTrackData(TrackManager.currentTrack());
					}
				}
				if (profileMode == 0) {
					profileView.setTrackData(TrackManager.currentTrack());
				}
				profileView.invalidate();
				break;
			}
			if (dirProfileView != null) {
				ConcurrentSkipListMap speedTimeLine = AFTrack.getGpsTracker().speedTimeline;
				ConcurrentSkipListMap bearingTimeLine = AFTrack.getGpsTracker().bearingTimeline;

				// Needs at least two samples. Statistics are recomputed only when the first or
				// last timestamp changed. Keys must be Long and values Double for the casts to
				// succeed.
				if (speedTimeLine != null && speedTimeLine.size() >= 2) {
					long start = (Long) speedTimeLine.firstKey();
					long last = (Long) speedTimeLine.lastKey();
					if (dirProfileView.startTime != start || dirProfileView.currentTime != last) {
						dirProfileView.startTime = start;
						dirProfileView.currentTime = last;
						dirProfileView.values = speedTimeLine.values().toArray();
						if (bearingTimeLine != null)
							dirProfileView.secondaryValues = bearingTimeLine.values().toArray();
						// Example: speeds [2.0, 4.0, 3.0] give max 4, min 2, average 3 and current
						// 3. That yields maxValue 5 and minValue (int) 1.5 = 1, and in display
						// mode 9 a scale offset of half the span, 1.
						double max = (Double) dirProfileView.values[0];
						double min = (Double) dirProfileView.values[0];

						int count = dirProfileView.values.length;
						dirProfileView.average = 0;
						for (int i = 0; i < count; i++) {
							if ((Double) dirProfileView.values[i] > max)
								max = (Double) dirProfileView.values[i];
							if ((Double) dirProfileView.values[i] < min)
								min = (Double) dirProfileView.values[i];
							dirProfileView.average += (Double) dirProfileView.values[i];
						}
						dirProfileView.average = dirProfileView.average / dirProfileView.values.length;
						dirProfileView.currentValue = (Double) dirProfileView.values[dirProfileView.values.length - 1];
						if (dirProfileView.displayMode == 9) {
							dirProfileView.scaleMin = (float) min;
							dirProfileView.scaleMax = (float) max;
							dirProfileView.scaleOffset = (dirProfileView.scaleMax - dirProfileView.scaleMin) / 2;
						}
						dirProfileView.maxValue = (int) (max + 1);
						dirProfileView.minValue = (int) (min - .5);
						dirProfileView.pointCount = 0;
						dirProfileView.pointIndex = 0;
					}
				}
				dirProfileView.invalidate();
				break;
			}
			if (aisList == null)
				return;
			// The adapter gets a copy of the fixes map, so later changes to the registry do not
			// alter the list until the next update.
			aisAdapter.items = new ConcurrentSkipListMap<>(LocationRegistry.fixesByLocation);
			aisAdapter.notifyDataSetChanged();
			aisList.invalidate();
			break;
		default:
			return;
		}

	}

	/**
	 * Every invalidate also notifies the list adapter and runs updateViews, so callers use
	 * invalidate as the refresh trigger. updateViews invalidates only child views, not this one,
	 * so there is no recursion.
	 */
	@Override
	public final void invalidate() {
		super.invalidate();
		if (aisAdapter != null)
			aisAdapter.notifyDataSetChanged();
		updateViews();
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		invalidate();
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Compares the right and bottom edges to pick landscape (0) or portrait (1) before laying
		// out the children.
		orientation = right > bottom ? 0 : 1;
		if (aisAdapter != null)
			aisAdapter.notifyDataSetChanged();
		if (dockContent != null) {
			boolean isRouteHints = dockContent instanceof HintView;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key == null) {
			return;
		}
		getPrefs();
		refreshLabels();
	}

	/**
	 * An instance method that writes the shared static, so it changes the format for all
	 * instances.
	 */
	public void setLocFormat(int locFormat) {
		DockView.locFormat = locFormat;
	}

	@SuppressWarnings("deprecation")
	public final void findViews() {
		profileView = null;
		dirProfileView = null;
		aisList = null;

		if (profileMode < 2) {
			profileView = (ProfileView) findViewById(R.id.dock_profile);
			dirProfileView = null;
		} else if (profileMode == 2) {
			aisList = (ListView) findViewById(R.id.list_ais);
			aisAdapter = new MapItemAdapter(LocationRegistry.fixesByLocation, context);
			aisList.setAdapter(aisAdapter);
			TextView emptyText = (TextView) findViewById(R.id.empty);
			aisList.setEmptyView(emptyText);
			aisList.setOnTouchListener(new PanelTouchListener(this, 3));
			aisList.setOnItemClickListener(new ItemClickListener(this));
		} else {
			dirProfileView = (ProfileDirectonSpeedView) findViewById(R.id.dock_dirprofile);
			dirProfileView.setMode(profileMode);
		}
	}

	/**
	 * Opens a single-choice dialog for panel type 0 to 3, preselecting its stored value plus one.
	 * For normal panels, a value of 2 preselects item 3, and a result of 500 or more falls back to
	 * item 0. For gauges (big), values below 500 preselect 0 and 504 becomes 505 − 500 = 5. The
	 * title is always the top-panel string.
	 */
	public final void showSelectionDialog(final int type, boolean big) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.big_view_top);
		int selection = 0;
		int prefValue = 0;
		switch (type) {
		case 0:
			prefValue = bigTopPref;
			break;
		case 1:
			prefValue = bigDownPref;
			break;
		case 2:
			prefValue = bigDown2Pref;
			break;
		case 3:
			prefValue = bigDown3Pref;
			break;
		}
		prefValue = prefValue + 1;
		if (big && prefValue < 500)
			prefValue = 0;
		if (big && prefValue >= 500)
			prefValue = prefValue - 500;
		builder.setSingleChoiceItems(big ? R.array.entry_big_gauge : R.array.entry_big_view, big || prefValue < 500 ? prefValue : selection,
				new PreferenceChoiceClickListener(this, type, big, 1));
		builder.show();
	}

	/**
	 * Reloads formats, compass use, panel selections, profile and position modes, then pushes the
	 * selections and text sizes into whichever big panels are bound. It also asks the sub-panel to
	 * reload.
	 */
	public void getPrefs() {
		locFormat = GPSPrefs.getLocFormat(AFTrack.getAppContext());
		speedFormat = GPSPrefs.getSpeedFormat(AFTrack.getAppContext());
		distFormat = GPSPrefs.getDistFormat(AFTrack.getAppContext());
		bearingFormat = GPSPrefs.getAltMeasure(AFTrack.getAppContext());
		int depthFormat = GPSPrefs.getDepthMeasure(AFTrack.getAppContext());
		int timeFormat = GPSPrefs.getTimeFormat(AFTrack.getAppContext());

		if (wptCompass != null)
			wptCompass.setCompassUse(GPSPrefs.isCompassUse(AFTrack.getAppContext()));
		if (routeCompass != null)
			routeCompass.setCompassUse(GPSPrefs.isCompassUse(AFTrack.getAppContext()));
		prefsChanged = true;

		bigTopPref = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("bigdocktop", 0);
		bigDownPref = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("bigdockbuttom", 2);
		bigDown2Pref = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("bigdockbuttom2", 1);
		bigDown3Pref = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("bigdockbuttom3", 4);

		if (dockContent != null)
			dockContent.getPrefs();
		// If the old AIS-dock flag is set while profile mode is 0, the mode becomes 2. The flag is
		// switched off and "2" is saved under profileview_list, so the migration runs only once.
		useAisDock = MapAttributeParser.getBooleanPreference("useaisdock", false);
		profileMode = FileUtils.getProfileMode(AFTrack.getAppContext());
		positionMode = FileUtils.getPositionMode(AFTrack.getAppContext());
		// Migrate the old AIS dock flag to the profile view list setting
		if (profileMode == 0 && useAisDock) {
			profileMode = 2;
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
			SharedPreferences.Editor prefsEdit = mPrefs.edit();
			prefsEdit.putBoolean("useaisdock", false);
			EditorApplyHelper.applyOrCommit(prefsEdit);
			mPrefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
			prefsEdit = mPrefs.edit();
			prefsEdit.putString("profileview_list", Integer.toString(2));
			EditorApplyHelper.applyOrCommit(prefsEdit);
		}
		if (bigTopView != null) {
			bigTopView.setSelection(bigTopPref);
			bigDownView.setSelection(bigDownPref);
			bigDown2View.setSelection(bigDown2Pref);
			bigDown3View.setSelection(bigDown3Pref);
		}
		// The label variant uses a value and unit size of 40 and a caption size of 10, and its
		// unit texts are cleared.
		if (bigTopLabel != null) {
			bigTextSize = 40;
			bigTopLabel.setBigTextSize(40);
			bigTopLabel.setUnitTextSize(bigTextSize);
			bigTopLabel.setSelection(bigTopPref);
			bigTopLabel.setLabelTextSize(10);

			bigDownLabel.setBigTextSize(bigTextSize);
			bigDownLabel.setUnitTextSize(bigTextSize);
			bigDownLabel.setSelection(bigDownPref);
			bigDownLabel.setLabelTextSize(10);

			bigDown2Label.setBigTextSize(bigTextSize);
			bigDown2Label.setUnitTextSize(bigTextSize);
			bigDown2Label.setSelection(bigDown2Pref);
			bigDown2Label.setLabelTextSize(10);

			bigDown3Label.setBigTextSize(bigTextSize);
			bigDown3Label.setUnitTextSize(bigTextSize);
			bigDown3Label.setSelection(bigDown3Pref);
			bigDown3Label.setLabelTextSize(10);
			bigTopLabel.setUnitText("");
			bigDownLabel.setUnitText("");
			bigDown2Label.setUnitText("");
			bigDown3Label.setUnitText("");
		}
	}

	@SuppressWarnings("deprecation")
	public void setMode(int mode) {
		DockView.dockMode = mode;

		removeAllViews();
		dockContent = null;
		View view = null;

		profileMode = FileUtils.getProfileMode(AFTrack.getAppContext());
		// Add layout
		switch (dockMode) {
		case 1:
			view = View.inflate(context, R.layout.dock_trk, null);
			dockContent = new TrackInfoView(context);
			break;
		case 2:
			if (profileMode < 2)
				view = View.inflate(context, R.layout.dock_profile, null);
			else if (profileMode == 2)
				view = View.inflate(context, R.layout.dock_ais, null);
			else
				view = View.inflate(context, R.layout.dock_dirprofile, null);
			break;
		case 3:
		case 31:
			view = View.inflate(context, R.layout.dock_rtehints, null);
			dockContent = new HintView(context, this);
			break;
		case 4:
			view = View.inflate(context, R.layout.dock_wpt, null);
			break;
		case 5:
			view = View.inflate(context, R.layout.dock_big, null);
			break;
		case 6:
			view = View.inflate(context, R.layout.dock_gps, null);
			dockContent = new GpsDockView(context);
			break;
		case 30:
			view = View.inflate(context, R.layout.dock_trk, null);
			dockContent = new TrackDockView(context);
			break;
		case 32:
			view = View.inflate(context, R.layout.dock_rteinfo, null);
			dockContent = new DockView3(context, this);
			break;
		default:
			view = View.inflate(context, R.layout.dock_none, null);
			break;

		}
		if (dockContent != null)
			dockContent.bindViews(view);
		addView(view);

		// The widgets used below are dereferenced without checks, so every dock layout must
		// contain the gesture area and the settings, overlay and map-select buttons.
		gestureDetector = new GestureDetector(AFTrack.getAppContext(), new DockGestureListener(this));
		RelativeLayout gestureLayout = (RelativeLayout) findViewById(R.id.dock_gestures);
		gestureLayout.setOnTouchListener(new PanelTouchListener(this, 4));

		settingsButton = (ImageView) findViewById(R.id.imageSettings);
		settingsButton.setOnClickListener(new ButtonClickListener(this, 0));

		overlayButton = (ImageView) findViewById(R.id.imageOverlay);
		overlayButton.setOnClickListener(new ButtonClickListener(this, 1));

		mapSelectButton = (ImageView) findViewById(R.id.imageMapSelect);

		int selectPrefValue;
		String mapBtnPref;
		// The map button image follows the mapbtnselect preference. A non-numeric value falls back
		// to 4, and values outside 0–5 keep the layout's own image.
		mapBtnPref = MapAttributeParser.getStringPreference("mapbtnselect", "4");
		selectPrefValue = 4;
		try {

			selectPrefValue = Integer.parseInt(mapBtnPref);
		} catch (NumberFormatException ignore) {
		}

		switch (selectPrefValue) {
		case 0:
			mapSelectButton.setImageResource(R.drawable.btn_center_trk);
			break;
		case 1:
			mapSelectButton.setImageResource(R.drawable.btn_center_rte);
			break;
		case 2:
			mapSelectButton.setImageResource(R.drawable.btn_center_goto);
			break;
		case 3:
			mapSelectButton.setImageResource(R.drawable.btn_area);
			break;
		case 4:
			mapSelectButton.setImageResource(R.drawable.btn_map);
			break;
		case 5:
			mapSelectButton.setImageResource(R.drawable.btn_camera);
			break;
		}

		mapSelectButton.setOnClickListener(new ButtonClickListener(this, 2));
		switch (dockMode) {
		case 0:
			positionText = (VerticalTextView) findViewById(R.id.position);
			positionRestText = (VerticalTextView) findViewById(R.id.positionrest);
			dockGpsLayout = (RelativeLayout) findViewById(R.id.dockGps);
			gpsOkImage = (ImageView) findViewById(R.id.imageGPSok);
			gpsNotImage = (ImageView) findViewById(R.id.imageGPSnot);

			if (!AFTrack.fullscreen) {
				dockGpsLayout.setVisibility(View.GONE);
			} else {
				dockGpsLayout.setVisibility(View.VISIBLE);
				gpsOkImage.setVisibility(View.GONE);
			}

			break;
		case 4:
			wptNameView = (SmallLabelView) findViewById(R.id.dock_wpt_name);
			wptDistView = (SmallLabelView) findViewById(R.id.dock_wpt_dist);
			wptBearingView = (SmallLabelView) findViewById(R.id.dock_wpt_bearing);
			wptXteView = (SmallLabelView) findViewById(R.id.dock_wpt_xte);
			wptVmgView = (SmallLabelView) findViewById(R.id.dock_wpt_vmg);
			wptCompass = (CompassView) findViewById(R.id.compassMini);
			wptCompass.setLocation(AFTrack.getMapSettings());
			wptCompass.setCompassUse(MainTabActivity.compassUse);
			break;
		case 3:
			rteNameView = (SmallLabelView) findViewById(R.id.dock_rte_name);
			rteDistView = (SmallLabelView) findViewById(R.id.dock_rte_dist);
			rtePointsView = (SmallLabelView) findViewById(R.id.dock_rte_points);
			rteTotalView = (SmallLabelView) findViewById(R.id.dock_rte_total);
			rteTtgView = (SmallLabelView) findViewById(R.id.dock_rte_ttg);

			rteNextPointView = (SmallLabelView) findViewById(R.id.dock_rte_nextpoint);
			rteNextDistView = (SmallLabelView) findViewById(R.id.dock_rte_nextdistance);
			directionImage = (ImageView) findViewById(R.id.imageDirection);
			distanceImage = (ImageView) findViewById(R.id.imageDistance);
			routeCompass = (CompassView) findViewById(R.id.compassRoute);
			break;
		case 2:
			findViews();
			break;
		case 5:
			// Each big panel gets its own touch listener id, 5–8 for BigView and 9, 0, 1, 2 for
			// BigLabelView. The label variant also shares the dock's gesture detector.
			if (useBigViews) {
				bigTopView = (BigView) findViewById(R.id.big_top);
				bigTopView.setSelection(bigTopPref);
				bigDownView = (BigView) findViewById(R.id.big_down);
				bigDownView.setSelection(bigDownPref);
				bigDown2View = (BigView) findViewById(R.id.big_down2);
				bigDown2View.setSelection(bigDown2Pref);
				bigDown3View = (BigView) findViewById(R.id.big_down3);
				bigDown3View.setSelection(bigDown3Pref);
				bigTopView.setOnTouchListener(new PanelTouchListener(this, 5));
				bigDownView.setOnTouchListener(new PanelTouchListener(this, 6));
				bigDown2View.setOnTouchListener(new PanelTouchListener(this, 7));
				bigDown3View.setOnTouchListener(new PanelTouchListener(this, 8));
			} else {
				bigTopLabel = (BigLabelView) findViewById(R.id.big_top);
				bigDownLabel = (BigLabelView) findViewById(R.id.big_down);
				bigDown2Label = (BigLabelView) findViewById(R.id.big_down2);
				bigDown3Label = (BigLabelView) findViewById(R.id.big_down3);

				bigTopLabel.setGestureDetector(gestureDetector);
				bigTopLabel.setOnTouchListener(new PanelTouchListener(this, 9));
				bigDownLabel.setGestureDetector(gestureDetector);
				bigDownLabel.setOnTouchListener(new PanelTouchListener(this, 0));
				bigDown2Label.setGestureDetector(gestureDetector);
				bigDown2Label.setOnTouchListener(new PanelTouchListener(this, 1));
				bigDown3Label.setGestureDetector(gestureDetector);
				bigDown3Label.setOnTouchListener(new PanelTouchListener(this, 2));
			}
			break;
		default:
			break;
		}
		// Labels are set once the widgets exist. A layout is requested unless a layout pass is
		// already in progress.
		refreshLabels();
		if (!isInLayout()) {
			requestLayout();
		}
	}

	public void setDockViewMode(int mode) {
	}

}
