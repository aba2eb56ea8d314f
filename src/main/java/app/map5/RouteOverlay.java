/*
 * Provides an on-map route editor: the user places, drags and inserts points held in routeLayer,
 * while calculated routes kept in segments are drawn underneath as paths. The constructor builds
 * the paints and inflates a control panel whose type spinner chooses between straight legs, area
 * measuring and several routing profiles. drawOverlay projects geo points to screen points
 * incrementally, using drawnCount and each track's count as marks of how much is already
 * projected; these are reset to zero when zoom, density or projection change. handleTouch edits
 * the screen points and the geo points together, and then calls release to recompute the distance,
 * area and travel time shown in the panel. startRouting collects nearby areas, saved routes and
 * waypoints into pipe-separated strings and passes the route nodes to a routing back end chosen by
 * the routing_site setting, with results delivered through a Handler.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import android.support.v4.media.session.AppDatabase;

import app.elevation.MapAttributeParser;
import app.engine.BRouterHelper;
import app.engine.BRouterHttpThread;
import app.engine.RouteStats;
import app.handlers.TaskHandler;
import app.overlay.RouteConfig;
import app.track.AreaManager;
import app.track.TrackManager;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.TrackStatistics;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.ClickListener;
import app.ui2.OsrmRouteThread;
import app.ui2.SpinnerSelectionListener;
import app.ui2.TouchListener;
import app.ui2.WaitDialog;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.RoutingPrefs;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GeoPoint2;
import app.log.Log2;
import util.TileMath;
import map.projection.MapProjection;
import map.projection.MapProjector;
import map.projection.TileProjection;
import app.paths.AppPaths;
import app.files.FileUtils;
import util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RouteOverlay extends OverlayBase implements View.OnLongClickListener {

   /**
    * Taken from AFTrack.mapFragment in the constructor rather than from the map argument;
    * drawOverlay and handleTouch read screen size, the map center point and the one-shot
    * centerRequested, zoomRequested and dialogActive flags from it.
    */
   public final MapFragmentBase appMap;

   /**
    * The route being edited. Its points list holds the geo points in order, nodes the matching
    * TrackPoints, segments their projected screen points, and markers and labels the extra turning
    * points that release computes for spinner positions 0 and 5. drawOverlay reads nodes at the
    * same index as segments, so both lists are expected to stay the same length.
    */
   public final RouteTrack routeLayer = new RouteTrack();
   public final RowAdapter rowAdapter;
   /**
    * Calculated routes drawn beneath the editable route. Each track keeps its own path, its own
    * count of projected nodes and an optional hint cache. The same list object is handed to
    * rowAdapter, which shows it in rtelist.
    */
   public final ArrayList<RouteTrack> segments;
   public final MapFragmentBase mapFragment;
   public final View panel;
   public final TextView add_wpt_dist;
   public final Spinner add_wpt_type;
   public final Spinner add_wpt_action;

   public int distanceFormat;
   public final int altitudeFormat;

   /**
    * Progress dialog shown while a routing request is prepared; reset5 and the unset-routing-site
    * branch dismiss it and set it back to null.
    */
   public WaitDialog pd;

   /**
    * Given in dp and converted to pixels in the constructor. It is the touch hit radius, twice it
    * is the reach for extending the route at an end, a third of it is the dot size and two thirds
    * the selection halo.
    */
   public int iconRadius = 30;
   /**
    * Holds the path of the last calculated track drawn, already shifted to its current screen
    * position. The long-press test in handleTouch intersects a small square with it to decide
    * whether the route line was hit.
    */
   public final Path routePath = new Path();
   public boolean dragging = false;
   /**
    * Index into routeLayer.segments of the point that is highlighted, dragged or extended; release
    * also uses it to pick the leg shown in the direction text.
    */
   public int selectedIndex = -1; // -1 = none
   /**
    * Screen position of the previous editable point during the drawing loop, so each leg is drawn
    * from it to the current point.
    */
   public final Point lastPoint = new Point();
   public Path hitPath;
   /**
    * Tile zoom at the last draw; a different value on the next draw forces every point and track
    * to be projected again.
    */
   public int mapState = 0;
   /**
    * Projection density at the last draw. A change triggers reprojection, and toScreenPoint
    * divides and multiplies by it to convert view coordinates.
    */
   public double zoomScale;
   public MapProjection projection;
   /**
    * True when the type spinner was restored to position 1. release then shows an area instead of
    * a distance, setMode hides the time, and drawOverlay closes the outline with a dashed line.
    */
   public boolean areaMode = false;
   /**
    * Half sizes of the projected map and of the view, captured on zoom changes and when a new
    * route is seeded; toScreenPoint uses them to turn view coordinates into projection
    * coordinates.
    */
   public int centerX, centerY, windowX, windowY;

   public final Paint redPaint, linePaint, strokePaint, altPaint, greenPaint, yellowPaint, shadowPaint, dashedPaint;
   /**
    * Stroke width for calculated route outlines; the black shadow stroke is drawn at twice this
    * width and the white stroke on top at this width.
    */
   public final int routeLineSize;
   public final int[] areaIcons = new int[]{R.drawable.n_area, R.drawable.n_area_nogo, R.drawable.n_area_fence};
   /**
    * Triangle with its tip at (0,16) and its base from (-8,-8) to (8,-8), so it points along +y;
    * rotating it by the leg angle minus 90 degrees makes the tip follow the leg.
    */
   public final Path arrowPath;
   /**
    * Red with alpha 0x44, used for the halo drawn around the selected point.
    */
   public final Paint halfTransparentPaint;

   /**
    * Reads display preferences, builds the paints, inflates the control panel into view and wires
    * its buttons and spinners. The panel is hidden while it is set up, shown at the end, and
    * getPrefs then refreshes the labels and calls release.
    */
   public RouteOverlay(Activity context, final MapFragmentBase map, ViewGroup view) {
      super(context);
      new Rect();
      mapFragment = map;

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // The preference is stored as a string; a value that does not parse falls back to 5, the
      // same as the default.
      String s = prefs.getString("routelinesize", "5");
      int i;
      try {
         i = Integer.parseInt(s);
      } catch (NumberFormatException e) {
         i = 5;
      }
      routeLineSize = i;

      distanceFormat = GPSPrefs.getDistFormat(AFTrack.getAppContext());
      altitudeFormat = GPSPrefs.getAltMeasure(AFTrack.getAppContext());

      showHints = MapAttributeParser.getBooleanPreference("showroutehints", false);

      redPaint = new Paint();
      redPaint.setColor(Color.RED);
      redPaint.setAntiAlias(true);

      // The copy is then overridden to a 3 px filled and stroked red paint; strokePaint, altPaint
      // and greenPaint copy it and change only the colour.
      linePaint = StringUtils.copyPaint(redPaint, Paint.Style.STROKE, 2);

      linePaint.setColor(Color.RED);
      linePaint.setAntiAlias(true);
      linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
      linePaint.setStrokeWidth(3);

      strokePaint = new Paint(linePaint);
      altPaint = new Paint(linePaint);
      altPaint.setColor(0xFF9B25BE);
      greenPaint = new Paint(linePaint);
      greenPaint.setColor(Color.GREEN);
      yellowPaint = new Paint();
      yellowPaint.setColor(Color.YELLOW);

      shadowPaint = new Paint();
      shadowPaint.setColor(Color.BLACK);
      shadowPaint.setAntiAlias(true);
      shadowPaint.setStyle(Paint.Style.STROKE);
      shadowPaint.setStrokeJoin(Paint.Join.ROUND);
      shadowPaint.setStrokeCap(Paint.Cap.BUTT);
      // Width is derived from routeLineSize, e.g. a setting of 5 gives a 10 px black stroke under
      // a 5 px white one; the corner effect rounds sharp turns with a radius of 10.
      shadowPaint.setStrokeWidth(routeLineSize * 2);
      shadowPaint.setPathEffect(new CornerPathEffect(10));
      final Paint textPaint = new Paint();
      textPaint.setColor(Color.BLACK);
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setTextSize(25);

      dashedPaint = new Paint();
      dashedPaint.setColor(Color.RED);
      dashedPaint.setAntiAlias(true);
      dashedPaint.setStyle(Paint.Style.STROKE);
      dashedPaint.setStrokeWidth(3);
      // Dash pattern of 5 px on and 5 px off, started 3 px into the pattern; used for the area
      // closing line and the turning-point polyline.
      dashedPaint.setPathEffect(
              new DashPathEffect(new float[]{5, 5, 5, 5}, 3));

      halfTransparentPaint = new Paint();
      halfTransparentPaint.setColor(0x44FF0000);
      halfTransparentPaint.setAntiAlias(true);
      halfTransparentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      halfTransparentPaint.setStrokeWidth(12);

      arrowPath = new Path();
      arrowPath.moveTo(0, 16);
      arrowPath.lineTo(-8, -8);
      arrowPath.lineTo(8, -8);
      arrowPath.close();

      // Converts the dp value to pixels with the system density, e.g. 30 dp at density 2.0 becomes
      // 60 px; the cast to int drops any fraction.
      float px = (float) (iconRadius * (float) Resources.getSystem().getDisplayMetrics().density);
      iconRadius = (int) px;

      appMap = AFTrack.mapFragment;
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent; its layout parameters are applied when it is added to view
      // further down.
      panel = inflater.inflate(R.layout.add_lineal_buttons_neu, null);
      panel.setVisibility(View.INVISIBLE);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, 0, 0, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      add_wpt_dist = (TextView) panel.findViewById(R.id.add_wpt_dist);
      add_wpt_time = (TextView) panel.findViewById(R.id.add_wpt_time);
      add_wpt_dist_label = (TextView) panel.findViewById(R.id.add_area_dist_label);

      ImageView btnRouteSet = (ImageView) panel.findViewById(R.id.routeset);
      btnRouteSet.setOnClickListener(new ButtonClickListener(this, map, 0));

      ImageView btn = (ImageView) panel.findViewById(R.id.closelineal);

      btn.setOnClickListener(new ButtonClickListener(this, map, 1));

      int x = btn.getLayoutParams().width;
      int y = btn.getLayoutParams().height;
      x = btn.getDrawable().getMinimumWidth();
      y = btn.getDrawable().getMinimumHeight();
      btn.measure(1073741824, 1073741824);
      y = btn.getMeasuredHeight();
      x = btn.getMeasuredWidth();

       LinearLayout routingType = (LinearLayout) panel.findViewById(R.id.routingtype);

       RadioButton rbtnType1 = (RadioButton) panel.findViewById(R.id.routingfast);
       RadioButton rbtnType2 = (RadioButton) panel.findViewById(R.id.routingshort);

       rbtnType1.setOnClickListener(new HideClickListener(routingType, 0));
       rbtnType2.setOnClickListener(new HideClickListener(routingType, 1));
       rbtnType1.setChecked(false);
       rbtnType2.setChecked(true);

       add_wpt_type = (Spinner) panel.findViewById(R.id.spinnerType);
      add_wpt_action = (Spinner) panel.findViewById(R.id.spinnerAction);
      ImageView btnAddWpt = (ImageView) panel.findViewById(R.id.savelinealwpt);
      // The seven entries are shown as icons only. Their positions are the values tested
      // elsewhere: 0 straight legs with turning points, 1 area, 2 to 4 read foot, bike and car
      // speed preferences, 5 uses the average speed and the preview route, and positions above 1
      // are passed to startRouting as the profile.
      String[] types = {"1", "2", "3","4","5", "6", "7"};
      int[] imageValues = {R.drawable.btn_center_rte_trans, R.drawable.btn_area_trans, R.drawable.btn_walk_trans,  R.drawable.btn_bike_trans, R.drawable.btn_car_trans, R.drawable.btn_boat_trans, R.drawable.btn_canoe_trans};
      IconSpinnerAdapter adapterType = new IconSpinnerAdapter(this, map.getActivity(), types, imageValues);
      add_wpt_type.setAdapter(adapterType);
      add_wpt_type.setOnItemSelectedListener(new RoutingSpinnerListener(this, btnAddWpt, routingType, map));
      add_wpt_type.setOnTouchListener(new ConsumeTouchListener());
      add_wpt_type.setOnFocusChangeListener(new VisibilityFocusListener(0, this, routingType));
      // The last chosen type is restored from routing_spinner_type with 0 as default; setSelection
      // runs before the listener logic below so areaMode and the unit label match the restored
      // position.
      int v = FileUtils.getInt(AFTrack.getAppContext(), "routing_spinner_type", 0);
      add_wpt_type.setSelection(v);
      // Position 1 switches to area mode and labels the value with the area unit followed by a
      // squared sign; any other position uses the distance unit name.
      if (v == 1) {
         this.areaMode = true;
         String[] s2 = AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_areaformat);
         StringBuilder s3 = new StringBuilder();
         s3.append(s2[MapFragmentBase.areaUnit]).append("²");
         add_wpt_dist_label.setText(s3.toString());
      } else {
         this.areaMode = false;
         String[] s2 = AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat);
         add_wpt_dist_label.setText(s2[MapFragmentBase.distanceUnit]);
      }
      ClickListener c2 = new ClickListener(11, this, rbtnType1);
      btnAddWpt.setOnClickListener(c2);

      // Six action entries with icons; selection and touch on this spinner are handled by
      // SpinnerSelectionListener and TouchListener with this overlay and the map.
      String[] profiles = {"1", "2", "3", "4", "5", "6"};
      int[] iconsprof = {R.drawable.btn_more, R.drawable.btn_minus, R.drawable.btn_move, R.drawable.btn_link_trans, R.drawable.btn_bearing, R.drawable.btn_revers};

      IconSpinnerAdapter adapterProfile = new IconSpinnerAdapter(this, map.getActivity(), profiles, iconsprof);
      add_wpt_action.setAdapter(adapterProfile);
      add_wpt_action.setOnItemSelectedListener(new SpinnerSelectionListener(this, map, routingType, 1));
      add_wpt_action.setOnTouchListener(new TouchListener(3, this, map));

      layout2 = (RelativeLayout) panel.findViewById(R.id.overlay_direction);
      direction_text = (TextView) panel.findViewById(R.id.txt_direction);

      // place the direction overlay 48dp below the top
      final int marginTop = 48;
      Resources resources = map.getActivity().getResources();
      // Converts the 48 dp margin to pixels for the current display, e.g. 96 px at density 2.0.
      int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTop, resources.getDisplayMetrics());
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layout2.getLayoutParams());
      layoutParams.leftMargin = 0;
      layoutParams.topMargin = topMargin;
      final int centerx = layoutParams.width / 2;
      final int centery = layoutParams.height / 2;

      layout2.setLayoutParams(layoutParams);
      layout2.setVisibility(RelativeLayout.INVISIBLE);

      // The list is created before RowAdapter so the adapter and the drawing code share the same
      // list object.
      segments = new ArrayList<>();
      rowAdapter = new RowAdapter(this, context, segments);
      rtelist = (ListView) panel.findViewById(R.id.rtelist);
      rtelist.setAdapter(rowAdapter);
      rtelist.setOnScrollListener(new EmptyScrollListener());

      // Added with WRAP_CONTENT size aligned to the right edge of the parent.
      view.addView(panel, params);

      int viewCenterX = view.getWidth() / 2;
      int viewCenterY = view.getHeight() / 2;

      panel.setVisibility(View.VISIBLE);
      getPrefs();
   }

   /**
    * Euclidean distance between two screen points, e.g. (0,0) and (3,4) give 5.
    */
   public static double distance(float x1, float y1, float x2, float y2) {
      float dx = Math.abs(x1 - x2);
      float dy = Math.abs(y1 - y2);
      return Math.sqrt((dy * dy) + (dx * dx));
   }

   /**
    * Returns false so the long click is not consumed here; long presses on the route are detected
    * from move events in handleTouch instead.
    */
   @Override
   public final boolean onLongClick(View view) {
      return false;

   }

   /**
    * Dismisses any wait dialog, deletes every calculated track from RouteManager by its startTime
    * and empties its path, hint cache and point lists, then resets the edited route and clears the
    * preview with id -1. The emptied tracks stay in segments.
    */
   @Override
   public final void reset5() {
      if (pd != null) {
         pd.dismiss();
         pd = null;
      }

      for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
         RouteManager.deleteRoute(route.startTime);

         ((Path) route.pathWrapper.path).reset();
         if (route.cache != null) {
            route.cache.clear();
         }
         route.points.clear();
         route.nodes.clear();
         route.segments.clear();
         route.markers.clear();
         route.labels.clear();
      }

      routeLayer.reset4();

      RouteManager.previewRouteById(-1L);
   }

   /**
    * Compares squared distances, so no square root is taken; the test is strict, e.g. a touch at
    * (120,120) against centre (100,100) and radius 30 gives 800 < 900 and counts as inside, while
    * a point exactly on the circle does not.
    */
   public final boolean isWithinRadius(float x, float y, float centerX, float centerY, float radius) {
      return Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2) < Math.pow(radius, 2);
   }

   /**
    * Returns routeLayer's own list, so changes made by the caller change the edited route.
    */
   public ArrayList<GeoPoint2> getPoints() {
      return routeLayer.points;
   }

   /**
    * Reloads the stored preferences, sets the label to the distance unit, reads
    * routing_direct_draw into directDraw and recomputes the panel figures through release.
    */
   @Override
   public void getPrefs() {
      FileUtils.loadPrefs(AFTrack.getAppContext());
      String[] s = AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat);
      add_wpt_dist_label.setText(s[MapFragmentBase.distanceUnit]);
      directDraw = FileUtils.getBoolean(AFTrack.getAppContext(), "routing_direct_draw", false);
      release();
   }
   public final TextView add_wpt_dist_label;
   public final TextView add_wpt_time;
   public final TextView direction_text;
   public final RelativeLayout layout2;

   /**
    * Route length in the unit that release passes to formatting after dividing by 1000;
    * startRouting uses it as the search radius for nearby areas, routes and waypoints, with 0
    * meaning no limit.
    */
   public double routeDistance = 0D;
   public final ListView rtelist;
   /**
    * When true, lifting the finger after a real drag in a routing mode starts routing at once, and
    * startRouting first deletes the previous calculated routes.
    */
   public boolean directDraw;

   /**
    * Recomputes the panel figures and does nothing unless both text views exist and the route has
    * at least two points. In area mode it shows the area of the nodes; otherwise it picks a speed,
    * updates the direction text, works out the distance for the selected mode, rebuilds markers,
    * stores routeDistance and formats the travel time.
    */
   @Override
   public final void release() {
      if (add_wpt_dist != null && add_wpt_time != null) {
         if (routeLayer != null && routeLayer.points.size() > 1) {
            if (areaMode) {
               // The area from TileMath is divided by 1E06 before formatting in the chosen area
               // unit.
               CharSequence distText = GeoFormat.formatArea(TileMath.computeArea(routeLayer.nodes) / 1E06, MapFragmentBase.areaUnit);

               add_wpt_dist.setText(distText);
            } else {
               // The current GPS speed is the default and is kept for positions 0, 1 and 6;
               // positions 2 to 4 replace it with a stored preference and 5 with the average
               // speed.
               double mph = AFTrack.getGpsTracker().speed;
               switch (add_wpt_type.getSelectedItemPosition()) {
                  // The preference is a string; if it does not parse, the same value as its
                  // default is used, here 3.0, and likewise 9.0 for bike and 53.0 for car.
                  case 2: {
                     String smspeed = MapAttributeParser.getStringPreference("calculatespeed_foot", "3.0");
                     try {
                        mph = Float.parseFloat(smspeed);
                     } catch (NumberFormatException e) {
                        mph = 3.0f;
                     }
                  }
                  break;
                  case 3:
                  {String smspeed = MapAttributeParser.getStringPreference("calculatespeed_bike", "9.0");
                     try {
                        mph = Float.parseFloat(smspeed);
                     } catch (NumberFormatException e) {
                        mph =9.0f;
                     }}
                     break;
                  case 4: {
                     String smspeed = MapAttributeParser.getStringPreference("calculatespeed_car", "53.0");
                     try {
                        mph = Float.parseFloat(smspeed);
                     } catch (NumberFormatException e) {
                        mph = 53.0f;
                     }
                  }
                     break;
                  case 5: {
                     float avgSpeed = FileUtils.getAverageSpeed(AFTrack.getAppContext());
                     mph = avgSpeed;
                }
                  break;
               }
               // Walking position for the straight-line sum below; it starts at the first point
               // and is moved to each point after the leg to it is measured.
               GeoPoint pos = new GeoPoint((GeoPoint2) routeLayer.points.get(0));

               // Shows the leg that starts at the selected point, or the leg that ends at it when
               // the last point is selected. For example, with four points and selectedIndex 3 the
               // leg is 3 -> 4, and with selectedIndex 1 it is 2 -> 3; the bearing is truncated to
               // whole degrees.
               if (direction_text != null) {
                  int n1;
                  if (selectedIndex == routeLayer.points.size() - 1) {
                     n1 = selectedIndex - 1;
                  } else {
                     n1 = selectedIndex;
                  }
                  GeoPoint p1 = new GeoPoint((GeoPoint2) routeLayer.points.get(n1));
                  GeoPoint p2 = new GeoPoint((GeoPoint2) routeLayer.points.get(n1 + 1));
                  double d = p1.distanceTo(p2) / 1000.0;
                  double bearing = p1.bearingTo(p2);
                  direction_text.setText("" + (n1 + 1) + " -> " + (n1 + 2) + "\n" + GeoFormat.formatDistanceWithUnit(d, MapFragmentBase.distanceUnit) + "\n" + (int) bearing + "°");

               }
               // Sums the straight leg lengths, e.g. three points 500 apart each give 1000; later
               // branches may replace this sum.
               double newHitCount = 0.0;
               for (int i = 1; i < routeLayer.points.size(); i++) {
                  GeoPoint g = new GeoPoint((GeoPoint2) routeLayer.points.get(i));
                  double dist = pos.distanceTo(g);
                  newHitCount += dist;
                  pos.setFromTrackPoint((GeoPoint2) routeLayer.points.get(i));
               }
               RouteTrack rte = routeLayer;

                  // Markers and labels are rebuilt from scratch on each call, so stale turning
                  // points do not remain.
                  rte.markers.clear();
                  rte.labels.clear();
                  // Position 0: each leg is passed to RouteCalculator.computeLaylineIntersection,
                  // which returns a turning point and writes two part lengths into bearArray. The
                  // parts replace the straight length; when the second part is non-zero the
                  // turning point is inserted into markers, e.g. legs n0-n1 and n1-n2 with a turn
                  // on the first give markers n0, t, n1, n2.
                  if (add_wpt_type.getSelectedItemPosition() == 0) {
                     rte.markers.add(rte.nodes.get(0));
                     double[] bearArray = new double[2];

                     newHitCount = 0.0;
                     for (int j = 1; j < rte.nodes.size(); j++) {
                        TrackPoint nodefrom = (TrackPoint) rte.nodes.get(j - 1);
                        TrackPoint nodeto = (TrackPoint) rte.nodes.get(j);
                        // The angle handed to the calculation comes from getPolarAngle applied to
                        // satelliteCount converted with GeoFormat.msToKnots.
                        TrackPoint curNode = RouteCalculator.computeLaylineIntersection(nodefrom, nodeto, RouteCalculator.getPolarAngle((float) GeoFormat.msToKnots(AFTrack.getMapSettings().satelliteCount)), bearArray);

                        double kn4 = bearArray[0];
                        double kn5 = bearArray[1];
                        newHitCount += kn4 + kn5;
                        // drawnCount is set to 0 so the next draw projects everything again,
                        // including the new marker labels.
                        if (kn5 != 0.0D) {
                           // an extra turning point was inserted between the two nodes
                           rte.markers.add(curNode);
                           this.drawnCount = 0;
                        }
                        rte.markers.add(rte.nodes.get(j));
                     }
                     routeDistance = newHitCount;
                     CharSequence distText1 = GeoFormat.formatDistance(newHitCount / 1000.0, MapFragmentBase.distanceUnit);
                     add_wpt_dist.setText(distText1);
                  } else if (add_wpt_type.getSelectedItemPosition() != 5) {
                     if (add_wpt_type.getSelectedItemPosition() > 1) {
                        TrackStatistics mwp = RouteManager.getPreviewRoute();
                        if (mwp != null) {
                           newHitCount = mwp.distance;
                        }
                     }
                     routeDistance = newHitCount;
                     CharSequence distText1 = GeoFormat.formatDistance(newHitCount / 1000.0, MapFragmentBase.distanceUnit);
                     add_wpt_dist.setText(distText1);
                  } else {

                     // Position 5 starts from the preview route distance and then corrects it leg
                     // by leg below.
                     TrackStatistics mwp = RouteManager.getPreviewRoute();
                     if (mwp != null) {
                        newHitCount = mwp.distance;
                     }
                     double[] bearArray = new double[2];
                     int n = rte.nodes.size();
                     int j = 0;
                     while (j < n) {
                        TrackPoint firstPoint = (TrackPoint) rte.nodes.get(j);

                        // j is advanced inside the condition, so the last node never starts a leg,
                        // and only legs whose start node has pointMode 0 are corrected and added
                        // to markers.
                        if ((++j) < n && firstPoint.pointMode == 0) {
                           rte.markers.add(firstPoint);
                           TrackPoint interPolatedPoint = RouteCalculator.computeLaylineIntersection(firstPoint, (TrackPoint) rte.nodes.get(j), RouteCalculator.getPolarAngle((float) GeoFormat.msToKnots(AFTrack.getMapSettings().satelliteCount)), bearArray);
                           // The direct length of the leg is removed and the two part lengths
                           // added, e.g. preview 10000, direct leg 2000 and parts 1500 and 1200
                           // give 10000 - 2000 + 2700 = 10700.
                           double rest = newHitCount - TrackManager.distanceBetweenPoints(firstPoint, (TrackPoint) rte.nodes.get(j));
                           double kn4 = bearArray[0];
                           double kn5 = bearArray[1];
                           newHitCount = kn4 + kn5 + rest;
                           if (kn5 != 0.0D) {
                              rte.markers.add(interPolatedPoint);
                              this.drawnCount = 0;
                           }
                           rte.markers.add(rte.nodes.get(j));
                        }
                     }
                     routeDistance = newHitCount;
                     CharSequence distText1 = GeoFormat.formatDistance(newHitCount / 1000.0, MapFragmentBase.distanceUnit);
                     add_wpt_dist.setText(distText1);
                  }
               // Distance divided by 1000 and by the speed converted with knotsToKmh gives hours;
               // multiplying by 3.6E6 turns hours into milliseconds, e.g. 27 at 9 km/h gives 3
               // hours or 10,800,000 ms.
               double answer = (newHitCount / 1000.0) / GeoFormat.knotsToKmh(mph);
               long time = (long) (answer * 3.6E6);
               // The duration is read as a UTC date after the epoch, so hour and minute are its
               // time of day and the day of month minus one counts whole days.
               Calendar cal = new GregorianCalendar();
               cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
               cal.setTimeInMillis(time);
               int hour = cal.get(Calendar.HOUR_OF_DAY);
               int days = cal.get(Calendar.DAY_OF_MONTH) - 1;
               int minute = cal.get(Calendar.MINUTE);

               // Above 24 hours the full days are folded into the hours, e.g. 60 hours reads as
               // day 3 at 12:00, giving 12 + 2 * 24 = 60 and the text 60:00.
               if (time > 86400000)
                  hour = hour + days * 24;

               CharSequence infoText1 = String.format("%d:%02d", hour, minute);
               add_wpt_time.setText(infoText1);
            }
         }
      }
   }

   /**
    * Draws the calculated tracks, the editable route with its markers, legs and direction arrow,
    * the hint previews and the turning-point polyline. Screen points are kept between draws and
    * only corrected by the map movement, so projection work happens only after a reset or for
    * newly added points.
    */
   @Override
   public final void drawOverlay(final Canvas canvas, final View view) {

      ArrayList pointsINTERN = routeLayer.points;

      if (routeLayer != null) {
         // A zoom or density change makes the stored screen points invalid: projected points are
         // dropped, the half sizes are captured again and each calculated track is reset.
         if (mapState != MapFragmentBase.getTileZoom() || zoomScale != projection.getDensity()) {
            this.drawnCount = 0;
            routeLayer.segments.clear();
            centerX = MapFragmentBase.getProjection().getMapWidth() / 2;
            centerY = MapFragmentBase.getProjection().getMapHeight() / 2;
            windowX = view.getWidth() / 2;
            windowY = view.getHeight() / 2;
            if (segments.size() > 0) {
               for (RouteTrack route : (ArrayList<RouteTrack>) segments) {

                  route.reset4();

               }
            }
         }
      }

      // Stored after the check above so the next draw compares against this zoom.
      mapState = MapFragmentBase.getTileZoom();

      // A different projection object also invalidates everything; each track gets a fresh screen
      // point list, a zero count and an emptied path.
      if (projection != MapFragmentBase.getProjection()) {
         this.drawnCount = 0;
         routeLayer.segments.clear();
         projection = MapFragmentBase.getProjection();
         for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
            route.segments = new ArrayList<>();
            route.count = 0;
            if (route.pathWrapper != null) {
               ((Path) route.pathWrapper.path).reset();
            }
         }
      }
      zoomScale = projection.getDensity();
      boolean isTileProjection = projection instanceof TileProjection;
      Point screenSize = appMap.getScreenSize();
      // An empty route is seeded with two points so there is something to drag. The source depends
      // on which one-shot flag the map set: GPS position and map centre, map centre and the
      // current waypoint, or GPS position and the current waypoint; each flag is cleared once
      // used.
      boolean isSource = routeLayer.points.size() == 0;
      int poinxy = iconRadius;
      // no route yet: start with two points around the map center
      if (isSource) {
         centerX = MapFragmentBase.getProjection().getMapWidth() / 2;
         centerY = MapFragmentBase.getProjection().getMapHeight() / 2;
         windowX = view.getWidth() / 2;
         windowY = view.getHeight() / 2;
         if (appMap.centerRequested) {
            routeLayer.appendPoint(GeoFormat.fillPoint(AFTrack.getMapSettings(), null), 1);
            routeLayer.appendPoint(MapFragmentBase.centerPoint, 1);
            appMap.centerRequested = false;
         } else if (appMap.zoomRequested) {
            routeLayer.appendPoint(MapFragmentBase.centerPoint, 1);
            routeLayer.appendPoint(WaypointManager.currentWaypoint.geoPoint, 1);
            appMap.zoomRequested = false;
         } else if (appMap.dialogActive) {
            routeLayer.appendPoint(GeoFormat.fillPoint(AFTrack.getMapSettings(), null), 1);
            routeLayer.appendPoint(WaypointManager.currentWaypoint.geoPoint, 1);
            appMap.dialogActive = false;
         } else {
            // With no flag set, two points are placed 2 * iconRadius pixels left and right of the
            // view centre, e.g. 120 px each side with a 60 px radius; MapProjector coordinates are
            // scaled by zoomScale first.
            if (projection instanceof MapProjector) {
               int cx = ((MapProjector) MapFragmentBase.getProjection()).viewWidth / 2;
               int cy = ((MapProjector) MapFragmentBase.getProjection()).viewHeight / 2;
               GeoPoint pos = projection.screenToGeo((float) (cx * zoomScale - poinxy * 2), (float) (zoomScale * cy));
               routeLayer.appendPoint(pos, 1);
               GeoPoint pos1 = projection.screenToGeo((float) (cx * zoomScale + poinxy * 2), (float) (cy * zoomScale));
               routeLayer.appendPoint(pos1, 1);
            } else {
               GeoPoint pos = projection.screenToGeo(centerX - (poinxy * 2), centerY);
               routeLayer.appendPoint(pos, 1);
               GeoPoint pos1 = projection.screenToGeo((poinxy * 2) + centerX, centerY);
               routeLayer.appendPoint(pos1, 1);
            }
         }
         GeoPoint2 point2 = (GeoPoint2) pointsINTERN.get(1);
         // The second seeded point becomes the selected one, then the tracks are reset and the
         // panel figures are computed for the new route.
         selectedIndex = 1;
         for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
            route.segments = new ArrayList<>();
            route.count = 0;
            if (route.pathWrapper != null) {
               ((Path) route.pathWrapper.path).reset();
            }
         }
         release();
      }
      // drawnCount 0 means a full reprojection: projected points, marker labels and hint caches
      // are cleared so they are rebuilt from current coordinates.
      if (this.drawnCount == 0) {
         routeLayer.segments.clear();
         routeLayer.labels.clear();
         for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
            if (route.cache != null) route.cache.clear();
         }
      }
      // In positions 0 and 5, when markers outnumber the points because turning points were
      // inserted, each marker is projected into labels for the dashed polyline drawn at the end.
      if ((add_wpt_type.getSelectedItemPosition() == 0 || add_wpt_type.getSelectedItemPosition() == 5) && drawnCount == 0) {
         if (pointsINTERN.size() != routeLayer.markers.size()) {
            routeLayer.labels.clear();
            for (TrackPoint rp : (CopyOnWriteArrayList<TrackPoint>) routeLayer.markers) {
               Point coord = projection.geoToPointInto(new GeoPoint(rp.latitude, rp.longitude), mapState, screenSize, null);
               routeLayer.labels.add(coord);
            }
         }
      }

      // Only points from drawnCount onward are projected and appended, so after a full reset every
      // point is projected once and later draws add just new ones. The first projected point
      // becomes routeLayer.lastPoint, the reference for movement correction.
      for (int k = drawnCount; k < pointsINTERN.size(); k++) {
         GeoPoint2 nextWp = ((GeoPoint2) pointsINTERN.get(k));
         Point osb = projection.geoToPointInto(new GeoPoint(nextWp.latE6, nextWp.lonE6), mapState, screenSize, null);
         if (drawnCount == 0) {
            routeLayer.lastPoint = osb;
         }
         routeLayer.segments.add(osb);

         drawnCount++;
      }

      // The first point is projected again each frame into the reused startPoint object.
      GeoPoint2 point1 = (GeoPoint2) pointsINTERN.get(0);
      startPoint = projection.geoToPointInto(new GeoPoint(point1.latE6, point1.lonE6), mapState, screenSize, startPoint);

      // Difference between the fresh projection of the first point and its stored screen point,
      // i.e. how far the map moved since projection. routeLayer.lastPoint is the same object as
      // segments[0], so shifting the stored points below moves it too and the next offset is zero
      // unless the map moves again.
      dragOffset = new Point(startPoint.x - routeLayer.lastPoint.x, startPoint.y - routeLayer.lastPoint.y);
      if (segments.size() > 0) {
         for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
            int c = route.nodes.size();
            if (c == 0) continue;

            // route.count is the number of nodes already added to this track's path. Only newer
            // nodes are projected, and the first node starts the path with moveTo.
            if (route.count == 0) {
               // A track with count 0 is rebuilt, so its old screen points are dropped before
               // projecting from the first node.
               route.segments.clear();
            }
            boolean labelexists = false;

               // Projects only nodes the track has not yet added; the first starts the path with
               // moveTo and records its screen position in route.lastPoint, later ones extend it
               // with lineTo.
               while (route.count < c) {
                  TrackPoint rp = (TrackPoint) route.nodes.get(route.count);
                  Point coord = projection.geoToPointInto(new GeoPoint(rp.latitude, rp.longitude), mapState, screenSize, null);
                  route.segments.add(coord);

                  if (route.count == 0) {

                     route.lastPoint.set(coord.x, coord.y);
                     ((Path) route.pathWrapper.path).moveTo(coord.x, coord.y);
                  } else {
                     ((Path) route.pathWrapper.path).lineTo(coord.x, coord.y);
                  }
                  if (rp.label != null) {
                     labelexists = true;
                  }
                  route.count++;
               }
               // Hints are rebuilt only when enabled and the track has at least one labelled node;
               // floatarrayPosition follows the node index so it also indexes the track's screen
               // points.
               if (showHints && labelexists) {
                  if (route.cache == null) {
                     route.cache = new HashMap<>();
                  } else
                     route.cache.clear();

                  int floatarrayPosition = 0;
                  for (TrackPoint rp : (CopyOnWriteArrayList<TrackPoint>) route.nodes) {
                     if (rp.label != null) {
                        // small preview of the route around a labelled node
                        app.overlay.RouteOverlay hint = new app.overlay.RouteOverlay();
                        // Each hint is a 100 by 100 preview centred on the labelled node's screen
                        // point, covering a 50 px box around it.
                        hint.bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
                        RectF rect1 = new RectF(0, 0, 100, 100);
                        drawCanvas = new Canvas(hint.bitmap);
                        drawCanvas.drawColor(Color.BLACK);
                        drawCanvas.drawRoundRect(rect1, 25, 25, yellowPaint);
                        Point pointrect = (Point) route.segments.get(floatarrayPosition);
                        Rect rect2 = new Rect(pointrect.x - 50, pointrect.y - 50, pointrect.x + 50, pointrect.y + 50);
                        hint.path = new Path();
                        // Considers nodes from ten before to ten after the labelled one, clipped
                        // to the list, e.g. index 25 of 30 nodes scans 15 to 29. Points inside the
                        // box, plus the direct neighbours, are joined into the hint path.
                        int minus = 0;
                        int plus = 0;
                        if (floatarrayPosition > 10) minus = floatarrayPosition - 10;
                        if (floatarrayPosition + 10 < route.nodes.size()) plus = floatarrayPosition + 10;
                        else plus = route.nodes.size();
                        Point last = null;
                        Point previous = null;
                        for (int counter = minus; counter < plus; counter++) {
                                Point routepoint = (Point) route.segments.get(counter);


                                if (rect2.contains(routepoint.x, routepoint.y) || counter == floatarrayPosition-1 || counter == floatarrayPosition+1) {
                                    if(hint.path.isEmpty()){
                                        hint.path.moveTo(routepoint.x, routepoint.y);
                                        last = previous;
                                    }else{
                                    hint.path.lineTo(routepoint.x, routepoint.y);}
                                    previous = last;
                                    last = routepoint;
                                }
                            }

                        // last and previous end up as the final two points added; stored relative
                        // to the labelled node they give the position and direction of the arrow
                        // drawn for the hint.
                        if (last != null) {
                           hint.startPoint = new Point(last);
                           hint.startPoint.offset(-pointrect.x , -pointrect.y );
                        }
                        if (previous != null) {
                           hint.endPoint = new Point(previous);
                           hint.endPoint.offset(-pointrect.x , -pointrect.y );
                        }
                        // Moves the path so the labelled node lands at the preview centre (50,50).
                        hint.path.offset(-pointrect.x +50, -pointrect.y +50);
                           Path srcpath = new Path();
                           RectF rectF = new RectF(5,5,100 - 5,100 - 5);

                           srcpath.addRoundRect(rectF, 10, 10, Path.Direction.CW);
                           // Drawn twice, black at double width then white at normal width, giving
                           // a white line with a dark outline; the paint's colour and width are
                           // changed here and set again before each later use.
                           shadowPaint.setColor(Color.BLACK);
                           shadowPaint.setStrokeWidth(routeLineSize * 2);
                           drawCanvas.drawPath(hint.path, shadowPaint);
                           shadowPaint.setColor(Color.WHITE);
                           shadowPaint.setStrokeWidth(routeLineSize);
                           drawCanvas.drawPath(hint.path, shadowPaint);

                           // Keyed by the node's screen point, which the drawing pass later shifts
                           // by dragOffset like the other stored points.
                           route.cache.put(pointrect, hint);
                        }
                     floatarrayPosition++;
                  }
               }

               // The track's path is kept in the coordinates of its first projection; copying it
               // and shifting by the first node's movement places it on screen without rebuilding
               // it.
               routePath.set((Path) route.pathWrapper.path);
               TrackPoint first = (TrackPoint) route.nodes.get(0);
               Point first1 = projection.geoToPointInto(new GeoPoint(first.latitude, first.longitude), mapState, screenSize, null);
               Point point = new Point(first1.x - route.lastPoint.x, first1.y - route.lastPoint.y);
               routePath.offset(point.x, point.y);
               // Tracks with this colour value get an outline stroke under their line; other
               // tracks are drawn with the line paint alone.
               if (route.color==-65417){canvas.drawPath(routePath, route.outlinePaint);}
               canvas.drawPath(routePath, route.linePaint);

         }
      }

      Point centerpoint = appMap.getMapCenterPoint();
      int size = routeLayer.segments.size();
      int idx = 0;
      // Each stored point is shifted by dragOffset in place, so the correction persists and is not
      // applied twice.
      while (idx < size) {
         Point point = (Point) routeLayer.segments.get(idx);
         TrackPoint node = (TrackPoint) routeLayer.nodes.get(idx);
         point.offset(dragOffset.x, dragOffset.y);
         if (idx == selectedIndex) {
            // With centerLocked, the selected point is moved to and drawn at the map centre with a
            // small cross, instead of its own position.
            if (centerLocked) {
               point.set(centerpoint.x, centerpoint.y);
               canvas.drawCircle(centerpoint.x, centerpoint.y, iconRadius, redPaint);
               canvas.drawLine(centerpoint.x - 4, centerpoint.y, centerpoint.x + 4, centerpoint.y, redPaint);
               canvas.drawLine(centerpoint.x, centerpoint.y - 4, centerpoint.x, centerpoint.y + 4, redPaint);
            } else {
               // Dot colour follows the node's pointMode: 0 uses altPaint, 2 green, any other
               // value red.
               if (node.pointMode == 0) {
                  canvas.drawCircle(point.x, point.y, iconRadius / 3, altPaint);
               } else if (node.pointMode == 2) {
                  canvas.drawCircle(point.x, point.y, iconRadius / 3, greenPaint);
               } else {
                  canvas.drawCircle(point.x, point.y, iconRadius / 3, linePaint);
               }

               canvas.drawCircle(point.x, point.y, iconRadius / 3 * 2, halfTransparentPaint);
                // The first and last points get an extra ring of iconRadius, marking the ends from
                // which handleTouch can extend the route.
                if (selectedIndex == 0 || selectedIndex == routeLayer.segments.size() - 1) canvas.drawCircle(point.x, point.y, iconRadius, redPaint);
           }
         } else {
            if (node.pointMode == 0) {
               canvas.drawCircle(point.x, point.y, iconRadius / 3, altPaint);
            } else if (node.pointMode == 2) {
               canvas.drawCircle(point.x, point.y, iconRadius / 3, greenPaint);
            } else {
               canvas.drawCircle(point.x, point.y, iconRadius / 3, linePaint);
            }
         }
         // Legs are drawn from the previous point's screen position, which lastPoint still holds
         // from the last loop pass.
         if (idx > 0) {
            Point point2 = lastPoint;
            float dx = point.x - point2.x;
            float dy = point.y - point2.y;
               canvas.drawLine(point2.x, point2.y, point.x, point.y, linePaint);
            // direction arrow on the first leg
            if ( !areaMode && idx == 1) {
               // atan2 of the leg vector minus 90 degrees turns the +y-pointing arrow onto the
               // leg, e.g. a leg to the right gives 0 - 90 = -90.
               double angle = Math.toDegrees(Math.atan2(dy, dx));
                angle -= 90;
                // The arrow sits three quarters along the first leg: halfway, then halfway again
                // towards the end, e.g. from (0,0) to (100,0) the midpoint is (50,0) and the arrow
                // goes to (75,0).
                Point arrowoffset = new Point((point.x + point2.x) / 2, (point.y + point2.y) / 2);
               arrowoffset.set((point.x + arrowoffset.x) / 2, (point.y + arrowoffset.y) / 2);
               Path transformed = new Path(arrowPath);
               transformed.offset(arrowoffset.x, arrowoffset.y);
               canvas.save();
               canvas.rotate((float) angle, arrowoffset.x, arrowoffset.y);
               canvas.drawPath(transformed, linePaint);
               canvas.restore();
            }
            // close the area outline back to the start
            if (areaMode && idx == size - 1) {
               // Closes the area outline with a dashed line from the freshly projected first point
               // to the last point.
               canvas.drawLine(startPoint.x, startPoint.y, point.x, point.y, dashedPaint);
            }
         }

         // Remembered so the next point's leg is drawn from this position.
         lastPoint.set(point.x, point.y);
         idx++;
      }
      // Hint cache keys are shifted with the map like the other stored points; previews are drawn
      // only for tracks with the outlined colour.
      for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
         if (showHints && route.cache != null) {
            for (Map.Entry pointSetEntry : (Set<Map.Entry>) route.cache.entrySet()) {
               Point pointrect = (Point) pointSetEntry.getKey();
               pointrect.offset(dragOffset.x, dragOffset.y);
               if (route.color==-65417) {
                  app.overlay.RouteOverlay hint = (app.overlay.RouteOverlay) pointSetEntry.getValue();
                  // The arrow points from the hint's endPoint to its startPoint and is drawn at
                  // the startPoint offset from the node.
                  double angle = Math.toDegrees(Math.atan2(hint.startPoint.y - hint.endPoint.y, hint.startPoint.x - hint.endPoint.x));
                  angle -= 90;
                  Path transformed = new Path(arrowPath);
                  transformed.offset(pointrect.x + hint.startPoint.x, pointrect.y + hint.startPoint.y);
                  canvas.save();

                  canvas.rotate((float) angle, pointrect.x + hint.startPoint.x, pointrect.y + hint.startPoint.y);
                  strokePaint.setColor(Color.BLACK);
                  strokePaint.setStrokeWidth(routeLineSize * 2);

                  canvas.drawPath(transformed, strokePaint);
                  strokePaint.setColor(Color.WHITE);
                  strokePaint.setStrokeWidth(routeLineSize);
                  canvas.drawPath(transformed, strokePaint);
                  canvas.restore();
                  // The preview path was centred at (50,50), so shifting by the node position
                  // minus 50 lays it over the map at the node.
                  Path hintPath = new Path(hint.path);
                  hintPath.offset(pointrect.x - 50, pointrect.y - 50);
                  shadowPaint.setColor(Color.BLACK);
                  shadowPaint.setStrokeWidth(routeLineSize * 2);
                  canvas.drawPath(hintPath, shadowPaint);
                  shadowPaint.setColor(Color.WHITE);
                  shadowPaint.setStrokeWidth(routeLineSize);
                  canvas.drawPath(hintPath, shadowPaint);
               }
            }
         }
      }


      // In positions 0 and 5 the projected markers are joined into a dashed polyline, drawn only
      // when their count differs from the editable points, i.e. when turning points exist.
      if (add_wpt_type.getSelectedItemPosition() == 0 || add_wpt_type.getSelectedItemPosition() == 5) {
         if (routeLayer.labels.size() > 0 && size != routeLayer.labels.size()) {
            Point prevWp = null;
            int labellistSize = routeLayer.labels.size();
            Path labelPath = new Path();
            for (int i = 0; i < labellistSize; i++) {
               Point wp = (Point) routeLayer.labels.get(i);
               wp.offset(dragOffset.x, dragOffset.y);
               float sX = wp.x;
               float sY = wp.y;
               if (i == 0) {
                  labelPath.moveTo(sX, sY);
               } else {
                  if (prevWp != null) {
                     labelPath.lineTo(sX, sY);
                  }
               }
                  prevWp = wp;
            }
            canvas.drawPath(labelPath, dashedPaint);
         }
      }
   }

   /**
    * Draws the base view first, then the route overlay on top.
    */
   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
       this.drawOverlay(canvas, this);
   }

/**
 * Hides the control panel whatever value is passed; super.setVisibility is not called, so the
 * overlay view keeps its own visibility.
 */
@Override
public void setVisibility(int visi) {
      panel.setVisibility(View.INVISIBLE);
}

   /**
    * The mode argument is not read; the time field is shown or hidden from areaMode, and the
    * distance field and its label are made visible.
    */
   @Override
   public void setMode(int mode) {
      if (areaMode) {

         add_wpt_time.setVisibility(View.GONE);
      } else {
         add_wpt_time.setVisibility(View.VISIBLE);

      }
      add_wpt_dist.setVisibility(View.VISIBLE);
      add_wpt_dist_label.setVisibility(View.VISIBLE);
   }

   /**
    * Replaces the edited points with the given list, converting E6 integers to degrees, e.g.
    * 52520000 becomes 52.52, and keeps each point's mode. A null list leaves everything unchanged.
    * Projection marks are reset so the next draw projects everything, the second point is selected
    * and the panel figures are recomputed.
    */
   public void setPoints(ArrayList<GeoPoint2> points) {
      if (points != null) {

         RouteTrack rte = routeLayer;
         rte.points.clear();
         if (projection == null) {
            projection = MapFragmentBase.getProjection();
         }

         for (GeoPoint2 point : points) {
            double latE6 = point.latE6;
            float lat = (float) (latE6 / 1.0E6D);

            double lonE6 = point.lonE6;
            float lon = (float) (lonE6 / 1.0E6D);


            GeoPoint position = new GeoPoint(lat, lon);
            rte.appendPoint(position, point.mode);
         }
         GeoPoint2 lastRoutePoint = (GeoPoint2) rte.points.get(points.size() - 1);
         selectedIndex = points.size() - 1;


         for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
            route.segments = new ArrayList<>();
            route.count = 0;
            if (route.pathWrapper != null) {
               ((Path) route.pathWrapper.path).reset();
            }
         }
         this.drawnCount = 0;
         selectedIndex = 1;
         release();

      }
   }

   /**
    * Returns true when the event is used for editing the route and false to let the map handle it.
    * Down selects, extends or starts a drag; move drags the selected point or detects a long press
    * on the route line to insert a point; up ends the drag and may start routing.
    */
   @Override
   public final boolean handleTouch(final MotionEvent event) {
      final int x = (int) event.getX();
      final int y = (int) event.getY();
      // Before the first draw there are no screen points, so touches are not handled.
      if (routeLayer.segments.size() == 0) {
         return false;
      }
      // With centerLocked only the first point is edited: on move or up it is set to the point
      // under the view centre. false is returned so the map keeps panning beneath it.
      if (centerLocked) {
         if (selectedIndex == 0 && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                 || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)) {

            Point screenSize = appMap.getScreenSize();
            GeoPoint pos;
            if (projection instanceof MapProjector) {
               int cx = ((MapProjector) MapFragmentBase.getProjection()).viewWidth / 2;
               int cy = ((MapProjector) MapFragmentBase.getProjection()).viewHeight / 2;
               pos = projection.screenToGeo(cx, cy);
            } else {
               pos = projection.screenToGeo(centerX, centerY);
            }
            // Both the geo point and the stored screen point are updated, and lastPoint is set to
            // the new first screen point so the movement correction stays in step.
            routeLayer.updatePoint(0, pos);
            Point coord2 = projection.geoToPointInto(pos, mapState, screenSize, null);
            ((Point) routeLayer.segments.get(0)).set(coord2.x, coord2.y);
            routeLayer.lastPoint = (Point) routeLayer.segments.get(0);
         }
         return false;
      }
      // Pointer index bits are masked out so only the action type is compared.
      int action = event.getAction() & MotionEvent.ACTION_MASK;
      switch (action) {
         case MotionEvent.ACTION_DOWN:

            // The direction overlay is shown for the whole gesture and hidden again on up.
            layout2.setVisibility(RelativeLayout.VISIBLE);
            downScreenX = x;
            downScreenY = y;
            longPressFired = false; // Reset long press flag
            // A touch inside the selected point's circle starts dragging it without changing the
            // selection.
            if (isWithinRadius(x, y, ((Point) routeLayer.segments.get(selectedIndex)).x, ((Point) routeLayer.segments.get(selectedIndex)).y, iconRadius)) {
               downX = x; //Save down coords
               downY = y; //Save down coords
               // Drag start
               dragging = true;
               return true;
            } else {
               // When the first or last point is selected, a touch within twice the radius adds a
               // new point at that end and drags it at once.
               if ((selectedIndex == 0 || selectedIndex == routeLayer.segments.size() - 1) && isWithinRadius(x, y, ((Point) routeLayer.segments.get(selectedIndex)).x, ((Point) routeLayer.segments.get(selectedIndex)).y, iconRadius * 2)) {
                  // touch next to the first or last point extends the route there
                  downX = x; //Save down coords
                  downY = y; //Save down coords
                  long downTime = event.getEventTime();

                  if (selectedIndex == 0) {
                     routeLayer.segments.add(0, new Point(x, y));
                     routeLayer.lastPoint = (Point) routeLayer.segments.get(selectedIndex);
                  } else if (selectedIndex == routeLayer.segments.size() - 1) {
                     routeLayer.segments.add(new Point(x, y));
                     selectedIndex = routeLayer.segments.size() - 1;
                  }
                  // The new screen point is already in segments, so drawnCount is raised by one to
                  // keep drawOverlay from projecting the new geo point a second time.
                  this.drawnCount++;
                  Point coord = toScreenPoint((Point) routeLayer.segments.get(selectedIndex));
                  GeoPoint pos = MapFragmentBase.getProjection().screenToGeo(coord.x, coord.y);
                  // Inserting at index 0 keeps selectedIndex 0 pointing at the new point; at the
                  // end selectedIndex was already moved to the new last index.
                  if (selectedIndex == 0) {
                     routeLayer.addPoint(0, pos);
                  } else {
                     routeLayer.appendPoint(pos, 1);
                  }
                  if (MapFragmentBase.mapView != null) {
                     MapFragmentBase.mapView.invalidate();
                  }
                  dragging = true;
                  return true;
               } else {

                  //Find closest point
                  double min = 999999;
                  // Otherwise the nearest screen point by squared distance is found; it becomes
                  // selected and dragged only if the touch lies within iconRadius of it.
                  int closest = -1;
                  for (int i = 0; i < routeLayer.segments.size(); i++) {
                     double distance = Math.pow(((Point) routeLayer.segments.get(i)).x - x, 2) + Math.pow(((Point) routeLayer.segments.get(i)).y - y, 2);
                     if (distance < min) {
                        min = distance;
                        closest = i;
                     }
                  }
                  if (closest != -1 && isWithinRadius(x, y, ((Point) routeLayer.segments.get(closest)).x, ((Point) routeLayer.segments.get(closest)).y, iconRadius)) {
                     downX = x; //Save down coords
                     downY = y; //Save down coords
                     selectedIndex = closest;
                     dragging = true;
                     if (MapFragmentBase.mapView != null) {
                        MapFragmentBase.mapView.invalidate();
                     }
                     return true;
                  } else {
                     return false;
                  }
               }
            }
         // Without a drag, a move only matters as a long press: held more than 400 ms and still
         // within 10 px of the down position.
         case MotionEvent.ACTION_MOVE:
            if (!dragging) {
               if (!longPressFired && routePath != null && event.getEventTime() - event.getDownTime() > 400) {
                  // long press on the route line inserts a new point
                  if (distance(downScreenX, downScreenY, x, y) < 10) {
                     double distance = distance(downScreenX, downScreenY, x, y);
                     long downTime = event.getEventTime();
                     long downdownTime = event.getDownTime();
                     // A 20 by 20 px square around the down position is intersected with
                     // routePath; a non-empty result means the press is on a calculated route
                     // line.
                     hitPath = new Path();
                     hitPath.moveTo(downScreenX, downScreenY);
                     RectF touchArea = new RectF(downScreenX - 10, downScreenY - 10, downScreenX + 10, downScreenY + 10);
                     hitPath.addRect(touchArea, Path.Direction.CW);
                     hitPath.op(routePath, Path.Op.INTERSECT);
                     if (!hitPath.isEmpty()) {
                        synchronized (hitPath) {
                           Point touch = new Point(x, y);
                           int size = routeLayer.segments.size();
                           // The new point goes after the nearest screen point among all but the
                           // last, e.g. points A, B, C with the press nearest B insert between B
                           // and C at index 2; with two points it goes at index 1.
                           if (size == 2) {
                              selectedIndex = 1;
                           } else {
                              int idx = 0;
                              double min = Double.MAX_VALUE;
                              for (int j = 0; j < size - 1; j++) {
                                 Point rp4 = (Point) routeLayer.segments.get(j);
                                 double currentDistance = distance(rp4.x, rp4.y, x, y); //get distance
                                 if (currentDistance < min) {
                                    min = currentDistance;
                                    idx = j;
                                 }
                              }
                              selectedIndex = idx + 1;
                            }
                           routeLayer.segments.add(selectedIndex, touch);
                           Point coord = toScreenPoint((Point) routeLayer.segments.get(selectedIndex));
                           projection.setOffset(0, 0);
                           GeoPoint routePointAdd = projection.screenToGeo(coord.x, coord.y);
                           routeLayer.addPoint(selectedIndex, routePointAdd);
                           // Both marks are reset so the next draw projects the edited route and
                           // the tracks again.
                           drawnCount=0;
                           routeLayer.count=0;
                        }
                        if (MapFragmentBase.mapView != null) {
                           MapFragmentBase.mapView.invalidate();
                        }
                        release();
                     }
                     // Set whether or not the line was hit, so each gesture gets one long-press
                     // attempt.
                     longPressFired = true;
                     return true;

                  }
               }
               // A move that is not a long press and not a drag is left to the map.
               return false;
            }
            // Drag move
            ((Point) routeLayer.segments.get(selectedIndex)).set(x, y);
            // The finger position is converted to projection coordinates and then to a geo point,
            // which replaces the selected point.
            Point offset = toScreenPoint((Point) routeLayer.segments.get(selectedIndex));
            projection.setOffset(0, 0);
            GeoPoint pos = projection.screenToGeo(offset.x, offset.y);
            routeLayer.updatePoint(selectedIndex, pos);
            Point screenSize = appMap.getScreenSize();
            Point coord = projection.geoToPointInto(pos, mapState, screenSize, null);
            // Moving the first point moves the reference for dragOffset, so lastPoint is attached
            // to the new first screen point and everything is projected again.
            if (selectedIndex == 0) {
               projection.geoToPointInto(pos, mapState, screenSize, coord);
               routeLayer.lastPoint = (Point) routeLayer.segments.get(0);

               this.drawnCount = 0;
               routeLayer.count=0;
         }
            if (MapFragmentBase.mapView != null) {
               MapFragmentBase.mapView.invalidate();
            }
            release();
            return true;
         // Ends a drag. With directDraw in a routing position, moving more than 2 px from the down
         // position starts routing with the spinner position as profile; a plain tap does not.
         case MotionEvent.ACTION_UP:
            layout2.setVisibility(RelativeLayout.INVISIBLE);
            if (dragging) {
               if (directDraw && add_wpt_type.getSelectedItemPosition() > 1 && (Math.abs(downX - x) > 2 || Math.abs(downY - y) > 2))
                  startRouting(add_wpt_type.getSelectedItemPosition());
               dragging = false;
               projection.setOffset(0, 0);
               downX = 0;
               downY = 0;
               release();
               return true;
            }
            break;
      }
      return false;
   }

   /**
    * Converts a view point to projection coordinates. With MapProjector it is x + cx * zoomScale -
    * windowX; otherwise x / zoomScale + centerX - windowX / zoomScale, e.g. x 300, zoomScale 2,
    * windowX 200 and centerX 500 give 150 + 500 - 100 = 550.
    */
   public final Point toScreenPoint(final Point point) {
      Point coord = new Point();
      if (projection instanceof MapProjector) {
         int cx = ((MapProjector) MapFragmentBase.getProjection()).viewWidth / 2;
         int cy = ((MapProjector) MapFragmentBase.getProjection()).viewHeight / 2;
         coord.x = (int) ((point.x / zoomScale + (cx - windowX / zoomScale)) * zoomScale);
         coord.y = (int) ((point.y / zoomScale + (cy - windowY / zoomScale)) * zoomScale);
      } else {
         coord.x = (int) (point.x / zoomScale + (centerX - windowX / zoomScale));
         coord.y = (int) (point.y / zoomScale + (centerY - windowY / zoomScale));
      }
      return (coord);
   }

   /**
    * Number of routeLayer points already projected into routeLayer.segments; setting it to 0
    * forces a full reprojection on the next draw.
    */
   public int drawnCount;

   public int downX, downY;
   public int downScreenX, downScreenY;
   /**
    * Limits long-press insertion to once per gesture; reset on each down event.
    */
   public boolean longPressFired;
   /**
    * Read once in the constructor from the showroutehints preference; enables the hint previews at
    * labelled nodes.
    */
   public final boolean showHints;
   public Canvas drawCanvas;
   /**
    * Recomputed every frame in drawOverlay; handleTouch does not read it.
    */
   public Point dragOffset;
   public Point startPoint;

   /**
    * When true, the selected point is pinned to the map centre in drawing, and the first point
    * follows the centre while the map is moved.
    */
   public boolean centerLocked = false;


   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      int halfWidth = right / 2;
      int halfHeight = bottom / 2;
   }

   /**
    * Builds the request inputs and hands the route nodes to a routing back end. Areas, saved
    * routes and waypoints whose reference point lies within routeDistance of the route centroid
    * are sent as three strings; all three are null when routing_send_nogo is false. Fewer than two
    * nodes ends the method before any request is made.
    */
   public final void startRouting(int profile) {
      ArrayList<TrackPoint> waypoints = new ArrayList<TrackPoint>();


      waypoints.addAll(routeLayer.nodes);
      // routeDistance bounds how far an area may be from the route centroid; a route of length 0
      // searches without limit.
      double areaLimit = routeDistance;
      String polygons;
      // nogo areas near the route
      if (!FileUtils.getBoolean(AFTrack.getAppContext(), "routing_send_nogo", true)) {
         polygons = null;
      } else {
         // Shapes are written as longitude,latitude pairs joined by commas, with shapes separated
         // by |, e.g. 13.4,52.5,13.5,52.6|13.7,52.4,13.8,52.3.
         StringBuffer buf = new StringBuffer();

         TrackPoint centerRoutePoint = AreaManager.centroid(waypoints);
         if (areaLimit == 0.0) {
            areaLimit = Double.MAX_VALUE;
         }

         if (AreaManager.areas != null && AreaManager.areas.size() > 0) {
            for (TrackStatistics gpsMap : (ArrayList<TrackStatistics>) AreaManager.areas) {
               // Only areas with hashStage 3 take part; their reference point is built from
               // segmentCount and lastIndex through StringUtils.scaleValue and measured against
               // the centroid.
               if (gpsMap.hashStage == 3) {
                  TrackPoint rp1 = new TrackPoint();
                  double p = gpsMap.segmentCount;
                  rp1.latitude = StringUtils.scaleValue(p, p, p, p, 1E6);
                  double n = gpsMap.lastIndex;
                  rp1.longitude = StringUtils.scaleValue(n, n, n, n, 1E6);
                  double distance = TrackManager.distanceBetweenPoints(rp1, centerRoutePoint);
                  if (distance < areaLimit) {
                     CopyOnWriteArrayList<TrackPoint> shapePoints = gpsMap.points;
                     // Shapes whose points are not in memory yet are loaded from the area database
                     // before they are written.
                     if (shapePoints.size() == 0) {
                        AreaManager.database.loadTrackPoints(gpsMap, gpsMap.pointCount, false);
                     }

                     if (buf.length() > 0) {
                        buf.append("|");
                     }

                     int i = 0;
                     for (TrackPoint p1 : (CopyOnWriteArrayList<TrackPoint>) shapePoints) {
                        if (i > 0) {
                           buf.append(",");
                        }
                        buf.append(p1.longitude);
                        buf.append(",");
                        buf.append(p1.latitude);
                        i++;
                     }
                  }
               }
            }
         }

         polygons = buf.toString();
      }
      // Saved routes within the same search radius are written in the same longitude,latitude
      // format, loading their points from the route database when needed.
      double routeLimit = routeDistance;
      boolean reqJSON = RouteManager.jsonRequested;
      String polylines;

      // saved routes near the route
      if (!FileUtils.getBoolean(AFTrack.getAppContext(), "routing_send_nogo", true)) {
         polylines = null;
      } else {
         TrackPoint centerRoutePoint = AreaManager.centroid(waypoints);
         if (routeLimit == 0.0) {
            routeLimit = Double.MAX_VALUE;
         }

         polylines = "";
         for (TrackStatistics gpsMap : (ArrayList<TrackStatistics>) RouteManager.savedRoutes) {
            TrackPoint rp2 = new TrackPoint();
            double p = gpsMap.segmentCount;
            rp2.latitude = StringUtils.scaleValue(p, p, p, p, 1E6);
            double n = gpsMap.lastIndex;
            rp2.longitude = StringUtils.scaleValue(n, n, n, n, 1E6);
            double distance = TrackManager.distanceBetweenPoints(rp2, centerRoutePoint);
            if (distance < routeLimit) {
               CopyOnWriteArrayList<TrackPoint> shapePoints = gpsMap.points;
               if (shapePoints.size() == 0) {
                  RouteManager.routeDb.loadTrackPoints(gpsMap, gpsMap.pointCount, false);
               }

               if (polylines.length() > 0) {
                  polylines = polylines.concat("|");
               }

               int i = 0;
               for (TrackPoint p1 : shapePoints) {
                  polylines += (i == 0 ? "" : ",") + p1.longitude + "," + p1.latitude;
                  ++i;
               }
            }
         }
      }
      // Route waypoints within the radius are written as longitude,latitude,radius with radius
      // truncated to an integer and ,2 appended when height is 2, e.g. 13.4,52.5,200,2; entries
      // are separated by |.
      double waypointLimit = routeDistance;
      Waypoint wp = WaypointManager.currentWaypoint;
      String nogos;

      // route waypoints near the route
      if (FileUtils.getBoolean(AFTrack.getAppContext(), "routing_send_nogo", true)) {
         TrackPoint centerRoutePoint = AreaManager.centroid(waypoints);
         if (waypointLimit == 0.0) {
            waypointLimit = Double.MAX_VALUE;
         }

         int i = 0;
         nogos = "";

         for (Waypoint wpt : (ArrayList<Waypoint>) WaypointManager.routeWaypoints) {
            TrackPoint rp2 = new TrackPoint();
            rp2.latitude = wpt.latitude;
            rp2.longitude = wpt.longitude;
            double distance = TrackManager.distanceBetweenPoints(rp2, centerRoutePoint);
            if (distance < waypointLimit) {
               if (nogos.length() > 0) {
                  nogos = nogos.concat("|");
               }
               nogos += wpt.longitude + "," + wpt.latitude + "," + (int) wpt.radius + (wpt.height == 2 ? ",2" : "");
               ++i;
            }
         }

      } else {
         nogos = null;
      }

      // With directDraw the previous calculated routes and the preview are removed before the new
      // request, so they are removed even when the route is too short to send.
      if (directDraw) {
         for (RouteTrack route : (ArrayList<RouteTrack>) segments) {
            RouteManager.deleteRoute(route.startTime);
         }
         RouteManager.previewRouteById(-1L);
      }
      if (waypoints.size() < 2) {
         return;
      }


         // A non-cancelable wait dialog is shown; results come back to ResultMessageHandler
         // through handler together with the profile.
         pd = new WaitDialog(mapFragment.getActivity(), 1);
         pd.setCancelable(false);

         pd.show();

         Handler handler = new Handler(new ResultMessageHandler(this, profile));

         // routing_site -1 means no back end is chosen yet: the dialog is closed and the routing
         // settings screen is opened instead.
         int system = FileUtils.getInt(mapFragment.getActivity().getApplicationContext(), "routing_site", -1);
         if (system == -1) {
            pd.dismiss();
            pd = null;
            Intent settingsActivity = new Intent(mapFragment.getActivity(), RoutingPrefs.class);
            mapFragment.getActivity().startActivity(settingsActivity);
         } else {
             int flag = FileUtils.getInt(mapFragment.getActivity().getApplicationContext(), "routing_mode", 0);
             // Sites 0 and 1 go through RouteManager; site 1 with the boat or canoe profile (5 or
             // 6) is sent through BRouterHelper with a profile file, other cases through
             // RouteManager.requestRouting.
             if (system == 0 || system == 1) {
               if (system == 1 && (profile == 5 || profile == 6)) {
                  // The shared request object is reused: created when missing, its routeIndex set
                  // back to 0 when points, mode, group or flags differ, and raised by one for an
                  // identical repeat with useCache set.
                  if (RouteManager.routingRequest == null) {
                     RouteManager.routingRequest = new RouteConfig();
                  } else if (RouteManager.routingRequest.routeParams == null || !RouteManager.samePoints(RouteManager.routingRequest.routeParams, waypoints) || RouteManager.routingRequest.routeMode != profile || RouteManager.routingRequest.routeGroup != -1 || RouteManager.routingRequest.routeFlags != flag) {
                     RouteManager.routingRequest.routeIndex = 0;
                  } else if (RouteManager.routingRequest.useCache) {
                     ++RouteManager.routingRequest.routeIndex;
                  }
                  // The points are copied into the request, and the waypoint, saved-route and area
                  // strings go into its profile, customProfile and routeName fields respectively.
                  RouteManager.routingRequest.routeParams = RouteManager.copyPoints(waypoints);
                  RouteManager.routingRequest.profile = nogos;
                  RouteManager.routingRequest.customProfile = polylines;
                  RouteManager.routingRequest.routeName = polygons;
                  RouteManager.routingRequest.routeFlags = flag;
                  RouteManager.routingRequest.routeMode = profile;
                  RouteManager.routingRequest.routeGroup = -1;
                  RouteManager.routingRequest.format = "json";
                  RouteManager.routingRequest.origin = null;
                  RouteManager.routingRequest.destination = null;
                  RouteManager.routingRequest.waypoints = null;

                  Context s = AFTrack.getAppContext();
                  String profile4;
                  String profileKey;
                  // Profile 6 reads the canoe profile path and any other value here the boat
                  // profile path, each defaulting to its built-in file.
                  if (profile == 6) {
                     profile4 = AppPaths.canoeProfile;
                     profileKey = "routing_profile_canoe_internal";
                  } else {
                     profile4 = AppPaths.boatProfile;
                     profileKey = "routing_profile_boat_internal";
                  }
                  RouteManager.routingRequest.origin = FileUtils.getString(s, profileKey, profile4);
                  // an external profile is copied to the working location first
                  if (RouteManager.routingRequest.origin != null && !RouteManager.routingRequest.origin.equals(AppPaths.boatProfile) && !RouteManager.routingRequest.origin.equals(AppPaths.canoeProfile)) {
                     // A chosen profile that is not one of the built-in files is first copied to
                     // AppPaths.profileCopy; a plain path is copied as a file, a content: URI
                     // through DocumentFile. If copying fails, message 0 is sent and no routing
                     // starts.
                     if (!RouteManager.routingRequest.origin.startsWith("content:")) {
                        File file = new File(RouteManager.routingRequest.origin);
                        File file2 = new File(AppPaths.profileCopy);
                        try {
                           FileUtils.copyFile(file, file2);
                           RouteManager.routingRequest.origin = file2.getAbsolutePath();
                        } catch (IOException e1) {
                           e1.printStackTrace();
                           handler.sendEmptyMessage(0);
                           return;
                        }
                     } else {
                        DocumentFile sourceFile = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(RouteManager.routingRequest.origin));
                        Objects.toString(sourceFile.getUri());
                        sourceFile.getName();
                        sourceFile.canRead();
                        sourceFile.canWrite();
                        sourceFile.getType();
                        File file2 = new File(AppPaths.profileCopy);
                        // Copying from a content URI is attempted only on API level 24 or higher;
                        // below that the request ends with message 0.
                        if (Build.VERSION.SDK_INT < 24 || !FileUtils.copyDocumentFile(AFTrack.getAppContext(), sourceFile, file2)) {
                           handler.sendEmptyMessage(0);
                           return;
                        }
                        RouteManager.routingRequest.origin = file2.getAbsolutePath();
                     }
                  }

                  if (RouteManager.routingRequest.destination != null) {
                     SharedPreferences prefs = RouteManager.appContext.getSharedPreferences("prefs_profile_" + RouteManager.routingRequest.destination, 0);
                     String conditionsText = FileUtils.getString(RouteManager.appContext, "brouter_profile_" + RouteManager.routingRequest.destination + ".brf", null);
                     if (prefs != null || conditionsText != null) {
                        RouteManager.routingRequest.waypoints = conditionsText;
                     }
                  }
                  RouteManager.routingRequest.toString();
                  BRouterHelper.startRouting(waypoints, RouteManager.routingRequest, handler, RouteManager.routeDb, null);
               } else {
                  RouteManager.requestRouting(waypoints, nogos, polylines, polygons, profile, flag, handler);
               }
            } else {
               // Sites 2 and 3 run in a worker thread whose results pass through a TaskHandler
               // wrapping handler; the old preview is cleared first.
               TaskHandler workHandler = new TaskHandler(3, handler);

                   RouteManager.previewRoute = null;

                  if (system == 2) {
                     AppDatabase trackDb = RouteManager.routeDb;
                     // Site 2 starts a BRouterHttpThread unless routing is already running or
                     // routerAvailable is set, in which case message 0 is sent at once. The
                     // routing flag is set before the thread starts, so a second call meanwhile
                     // takes the message path.
                     if (BRouterHelper.routing || BRouterHelper.routerAvailable) {
                        workHandler.sendEmptyMessage(0);
                     } else {
                        BRouterHelper.routing = true;
                        BRouterHelper.routeStore = trackDb;
                        RouteStats stats = new RouteStats();
                        BRouterHttpThread serverThread = new BRouterHttpThread(waypoints, nogos, polylines, polygons, profile, stats, workHandler);
                        serverThread.start();
                     }
                  } else if (system == 3) {
                     AppDatabase trackDb = RouteManager.routeDb;
                     // Site 3 starts an OsrmRouteThread unless a previous attempt failed or one is
                     // running; the routing flag is set first, and otherwise message 0 is sent at
                     // once.
                     if (!FileUtils.routeFailed && !FileUtils.routing) {
                        FileUtils.routing = true;
                        FileUtils.osrmDb = trackDb;
                        OsrmRouteThread serverThread = new OsrmRouteThread(profile, waypoints, trackDb, workHandler);
                        serverThread.start();
                     } else {
                        workHandler.sendEmptyMessage(0);
                     }
                  }
               }
            }
         }
}
