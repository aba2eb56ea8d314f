/*
 * Draws map polylines built from geographic points, in one of three modes (0, 1 or 7), together
 * with waypoint bitmaps, label icons, route-hint callouts and a heading and layline aid. addPoint
 * files each point under a numeric id in tracks, as an E6 coordinate in a RouteStyle plus its
 * TrackPoint. draw then projects only the points added since the last frame, caches their screen
 * Points and Paths in that style, and shifts the cache by how far the first point has moved on
 * screen. A projection change or setStartIndex discards the cache so everything is projected
 * again, and reset6 discards the points themselves. getPrefs sets the paints and flags for the
 * current mode and must run before drawing.
 */
package overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.SnackBuilder;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.elevation.MapAttributeParser;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WorkerThread;
import app.ui2.MapDialogHandler;

import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GeoPoint2;

import map.projection.MapProjection;

import app.files.FileUtils;

import app.overlay2.NamedLocation;
import app.overlay2.OverlayBase;
import app.overlay2.PathSegment;
import app.overlay2.RouteStyle;
import app.overlay2.Waypoint2;

import util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mode value (0, 1 or 7) is checked throughout: it picks the preferences getPrefs reads, the
 * paint used for the line, the extra decorations draw adds, and what onTapEvent reacts to.
 */
public final class RouteOverlay extends OverlayBase {
  /**
   * Set up only when mode is 7, as red 20-on/10-off dashes; draw uses it for the line in that
   * mode.
   */
  public final Paint dashPaint = new Paint();
  /**
   * Its width is overwritten on every draw with the corridor width in strokeWidth, and getPrefs
   * and setColor keep its alpha at 30.
   */
  public final Paint outlinePaint = new Paint();
  /**
   * Filled circle for the two crossed markers in drawCurrentPosition; getPrefs gives it the line
   * width.
   */
  public final Paint waypointFillPaint = new Paint();
  /**
   * White 6 px bar drawn across each circle in drawCurrentPosition.
   */
  public final Paint waypointLinePaint = new Paint();
  /**
   * Translucent red paint for the off-route circle around the current target; highlightStrokePaint
   * starts as a copy of it.
   */
  public final Paint markerPaint = new Paint();
  /**
   * Blue stroke for segments whose PathSegment color is 2, the downhill case of the up/downhill
   * split.
   */
  public final Paint secondaryPaint = new Paint();
  /**
   * Red stroke for segments whose PathSegment color is 1, the uphill case.
   */
  public final Paint primaryPaint = new Paint();
  /**
   * Draws a line as a row of stamped arrowheads; the path effect is rebuilt in getPrefs from the
   * line width, and draw copies the primary or secondary colour into it before split segments.
   */
  public final Paint arrowPaint = new Paint();
  /**
   * Dashed red paint for the legs between the current position, the turning point and the target.
   */
  public final Paint warningPaint = new Paint();
  public final Paint compassPaint = new Paint();
  public final Paint bearingPaint = new Paint();
  /**
   * Used for the point circles, marker and waypoint bitmaps and the symbol bitmap; its colour
   * follows routeColor.
   */
  public final Paint routePaint;
  /**
   * Fill of the circle drawn behind the symbol at the nearest route index.
   */
  public final Paint highlightPaint;
  /**
   * Starts as a copy of markerPaint, then made a black 3 px stroke; used for that circle's ring,
   * its leader line and the rings at labelled points.
   */
  public final Paint highlightStrokePaint;
  /**
   * Draws the arrowhead of each route hint twice: black at twice the line width, then white at the
   * line width.
   */
  public final Paint calloutPaint;
  /**
   * Draws each hint's local path in the same black-then-white pair, with corners rounded by a 10
   * px CornerPathEffect.
   */
  public final Paint calloutStrokePaint;
  /* offset between a point on the map and the start of the bitmap */
  public final Point waypointOffset = new Point();
  /**
   * Subtracted from a label's projected point in drawLabels, so the icon bitmap is placed relative
   * to that point.
   */
  public final Point iconOffset = new Point();
  /**
   * onTapEvent branches on this handler's type and calls its fragment, for example showWebDialog
   * when the type is 11.
   */
  public final MapDialogHandler listener;
  /**
   * Triangle built at the end of the constructor; draw copies and rotates it for every route hint.
   */
  public final Path arrowPath;
  /**
   * Reused every frame as a shifted copy of a cached segment path, so the cached path keeps its
   * coordinates from when it was built.
   */
  public final Path scratchPath;
  /**
   * One NamedLocation per tag of an added point; mode 0 draws and hit-tests these, and the tag
   * text is used as a file path on tap.
   */
  public final ArrayList trackPoints = new ArrayList<>();
  /**
   * Waypoint2 entries built from the JSON descriptions of added points; mode 1 draws them as icons
   * and hit-tests them.
   */
  public final ArrayList labels = new ArrayList<>();
  /**
   * Maps each Long id passed to addPoint to its RouteStyle; addPoint locks on this map while
   * creating an entry.
   */
  public final ConcurrentHashMap tracks;
  /**
   * Format code passed to GeoFormat.formatDistanceAuto when the tap message is built.
   */
  public int coordFormat;
  public Bitmap markerBitmap;
  /**
   * Drawn at each NamedLocation in mode 0; onTapEvent also takes its width and height as the size
   * of the touch rectangle, so it must be set before any tap is handled.
   */
  public Bitmap waypointBitmap;
  /**
   * 50 by 50 px square around the start marker, set in draw only while the position is not being
   * followed; a tap inside it opens dialog 10.
   */
  public Region hitRegion;
  /**
   * Icons picked by waypoint name in drawLabels.
   */
  public Bitmap lockBitmap;
  public Bitmap weirBitmap;
  public Bitmap portageBitmap;
  public Bitmap fordBitmap;
  public Bitmap tollRoadBitmap;
  public Bitmap cableBitmap;
  public Bitmap stepsBitmap;
  public Bitmap bridgeOpenedBitmap;
  public Bitmap bridgeFixedBitmap;
  /**
   * Default width until getPrefs reads the preference for the current mode.
   */
  public int lineWidth = 5;
  /**
   * Width of the fill paint used while the position is followed; outlines drawn under it are 4 px
   * wider.
   */
  public int runLineWidth = 10;
  /**
   * Corridor width, recomputed on every draw as getMetersPerPixel() times the off-route distance
   * times 2.
   */
  public float strokeWidth = 25.0F;

  /**
   * When false, draw returns before touching any state.
   */
  public boolean trackVisible = true;
  /**
   * getPrefs sets this to 12; waypoints, labels, markers and hints are drawn only when zoomLevel
   * is strictly greater.
   */
  public int minZoomForLabels;
  /**
   * Zoom passed to every projection call; set by setStartIndex and getPrefs.
   */
  public int zoomLevel;
  /**
   * Colour given to each style's fill paint in getPrefs.
   */
  public int runRouteColor;
  public boolean showLineAsPoints;
  public boolean showLineAsArrows;
  public boolean showPoints = false;
  /**
   * Always true, so the start marker depends only on the other conditions in draw.
   */
  public final boolean showStartMarker = true;
  public boolean showLaylineOnWaypoint;
  public boolean showRouteHints;
  public boolean showRouteMarkers;
  /**
   * When true, draw splits each line into segments by whether altitude rises or falls.
   */
  public boolean showUpDownHill = false;

  /**
   * Colours handed out to new tracks in turn; after getPrefs, slot 0 always holds routeColor,
   * which keeps the set(0, ...) in setColor valid.
   */
  public final ArrayList colorList = new ArrayList<>();
  public boolean showHeadingLine;
  /**
   * Reused as the output of the projection calls for the first point of each track.
   */
  public Point startPoint = null;
  public Point currentPoint = null;
  public boolean showRotation;
  /**
   * Reused for the nearest-index and start-marker positions, so no Point is allocated per frame.
   */
  public final Point tempPoint = new Point(0, 0);
  /**
   * How far the first point of the current track has moved on screen since its points were cached;
   * it is added to every cached coordinate when drawing.
   */
  public Point screenOffset = new Point(0, 0);
  /**
   * Defaults to 1; the constructor overwrites it.
   */
  public int mode = 1;
  public int routeColor;

  /**
   * The projection used for the cached screen data; when MapFragmentBase returns a different
   * instance, the whole cache is discarded.
   */
  public MapProjection projection;
  /**
   * Margin between the offscreen bitmap's origin and the view's origin, so paths drawn into the
   * bitmap can extend beyond the view.
   */
  public int offsetX;
  public int offsetY;
  /**
   * Scratch canvas over offscreenBitmap, used only for segments whose bounds exceed 2048 px.
   */
  public Canvas offscreenCanvas;
  /**
   * Sized from the view on the first draw and kept until onDetachedFromWindow recycles it.
   */
  public Bitmap offscreenBitmap;
  /**
   * Set to a rectangle twice the larger map dimension after a projection change.
   */
  public Rect cachedRect;
  /**
   * While true, negative stored longitudes are moved up by 360 degrees before projection; once
   * set, only reset6 clears it.
   */
  public boolean dateLineCrossing;
  /**
   * Cast to Activity in onTapEvent to build the snack message.
   */
  public final Context activityContext;

  /**
   * Field order matters: tracks must exist before getPrefs runs, because getPrefs iterates the
   * styles and may call reset6, and getPrefs must run before routePaint reads routeColor and
   * lineWidth.
   */
  public RouteOverlay(final FragmentActivity context, int mode, MapDialogHandler listener) {
    super(context);
    this.activityContext = context;
    this.scratchPath = new Path();

    byte[] bytes = new byte[]{-94};
    String str = new String(bytes,
                            Charset.forName("windows-1252"));
    char[] value = str.toCharArray();
    char ch = '\u0094';
    Character.isWhitespace(ch);

    new WorkerThread(10, this, context).start();

    this.mode = mode;
    this.listener = listener;
    this.tracks = new ConcurrentHashMap<>();

    this.routePaint = new Paint();
    // Fills lineWidth, routeColor and the mode flags, which the paint setup below relies on.
    this.getPrefs();
    this.routePaint.setAlpha(128);
    this.routePaint.setColor(this.routeColor);
    this.routePaint.setStrokeWidth((float) this.lineWidth);
    this.routePaint.setDither(true);
    this.routePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // Only mode 7 draws its line with dashPaint, so the paint is configured only then.
    if (mode == 7) {
      this.dashPaint.setDither(true);
      this.dashPaint.setARGB(255, 255, 0, 0);
      this.dashPaint.setStyle(Paint.Style.STROKE);
      this.dashPaint.setStrokeJoin(Paint.Join.ROUND);
      this.dashPaint.setStrokeCap(Paint.Cap.ROUND);
      this.dashPaint.setStrokeWidth((float) this.lineWidth);
      this.dashPaint.setPathEffect(new DashPathEffect(new float[]{20.0F, 10.0F}, 0.0F));
    }

    this.outlinePaint.setStyle(Paint.Style.STROKE);
    this.outlinePaint.setAlpha(33);
    this.outlinePaint.setStrokeJoin(Paint.Join.ROUND);
    this.outlinePaint.setAntiAlias(true);

    this.waypointFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.waypointFillPaint.setColor(Color.RED);
    this.waypointLinePaint.setColor(Color.WHITE);
    this.waypointLinePaint.setStrokeWidth(6.0F);
    this.markerPaint.setColor(Color.RED);
    this.markerPaint.setAlpha(30);
    this.markerPaint.setAntiAlias(true);
    this.markerPaint.setStrokeWidth(2.0F);
    this.highlightPaint = new Paint();
    this.highlightPaint.setAntiAlias(true);
    this.highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.highlightPaint.setStrokeWidth(2.0F);
    this.highlightPaint.setColor(-1426063361);
    // Copying markerPaint carries over its antialiasing, which is then combined with a black
    // stroke.
    this.highlightStrokePaint = new Paint(this.markerPaint);
    this.highlightStrokePaint.setColor(Color.BLACK);
    this.highlightStrokePaint.setStyle(Paint.Style.STROKE);
    this.highlightStrokePaint.setStrokeWidth(3.0F);
    this.primaryPaint.setStyle(Paint.Style.STROKE);
    this.primaryPaint.setAlpha(128);
    this.primaryPaint.setStrokeJoin(Paint.Join.ROUND);
    this.primaryPaint.setColor(Color.RED);
    this.secondaryPaint.setStyle(Paint.Style.STROKE);
    this.secondaryPaint.setAlpha(128);
    this.secondaryPaint.setStrokeJoin(Paint.Join.ROUND);
    this.secondaryPaint.setColor(Color.BLUE);
    this.arrowPaint.setAlpha(128);
    this.arrowPaint.setStyle(Paint.Style.STROKE);
    this.arrowPaint.setStrokeJoin(Paint.Join.ROUND);
    this.arrowPaint.setStrokeCap(Paint.Cap.ROUND);
    this.calloutPaint = new Paint();
    this.calloutPaint.setColor(Color.RED);
    this.calloutPaint.setAntiAlias(true);
    this.calloutStrokePaint = StringUtils.copyPaint(this.calloutPaint, Paint.Style.FILL_AND_STROKE,
                                                    3.0F);
    this.calloutStrokePaint.setColor(Color.BLACK);
    this.calloutStrokePaint.setAntiAlias(true);
    this.calloutStrokePaint.setStyle(Paint.Style.STROKE);
    this.calloutStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    this.calloutStrokePaint.setStrokeCap(Paint.Cap.BUTT);
    this.calloutStrokePaint.setStrokeWidth((float) (this.lineWidth * 2));
    // Rounds the corners of each hint path with a 10 px radius so its sharp turns look smooth.
    this.calloutStrokePaint.setPathEffect(new CornerPathEffect(10.0F));
    DashPathEffect dashPath1 = new DashPathEffect(new float[]{25.0F, 5.0F}, 0.0F);
    DashPathEffect dashPath2 = new DashPathEffect(new float[]{15.0F, 5.0F}, 0.0F);
    Path p = createArrowPath(this.lineWidth);
    // The arrow outline is stamped every 12 px and turned to follow the path; ComposePathEffect
    // applies the inner dash first, then stamps along the dashed pieces.
    PathDashPathEffect effect = new PathDashPathEffect(p, 12.0F, 0.0F, PathDashPathEffect.Style.ROTATE);
    // This replaces the effect getPrefs built a few lines earlier; the next getPrefs call rebuilds
    // it from the line width.
    this.arrowPaint.setPathEffect(new ComposePathEffect(effect, dashPath1));
    this.warningPaint.setColor(Color.RED);
    this.warningPaint.setAntiAlias(true);
    this.warningPaint.setStyle(Paint.Style.STROKE);
    // 5 px dashes with 5 px gaps, starting 2 px into the pattern.
    this.warningPaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F, 5.0F, 5.0F}, 2.0F));
    this.warningPaint.setStrokeWidth(3.0F);
    this.compassPaint.setColor(Color.BLACK);
    this.compassPaint.setAntiAlias(true);
    this.bearingPaint.setColor(Color.BLACK);
    this.bearingPaint.setAntiAlias(true);
    this.bearingPaint.setStyle(Paint.Style.STROKE);
    this.bearingPaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F, 5.0F, 5.0F}, 2.0F));
    this.bearingPaint.setStrokeWidth(2.0F);
    // Leaves the track map, both waypoint lists and the date-line flag empty or false before any
    // point arrives.
    this.reset6();
    // Triangle with its tip at (0,16) and base from (-8,-8) to (8,-8), so it points along +y; the
    // hint drawing rotates it from that direction.
    this.arrowPath = new Path();
    arrowPath.moveTo(0, 16);
    arrowPath.lineTo(-8, -8);
    arrowPath.lineTo(8, -8);
    arrowPath.close();
  }

  /**
   * Builds an open six-point arrow outline pointing along +x, with half-height h = width/2 and a
   * minimum of 4. For example, width 5 gives h = 4 and points
   * (4,0),(0,-4),(8,-4),(12,0),(8,4),(0,4), an arrow 12 px long; width 20 gives h = 10 and a
   * length of 30. PathDashPathEffect in ROTATE style turns +x to follow the line.
   */
  public static Path createArrowPath(int width) {
    int h = width / 2;
    if (h <= 4) h = 4;
    final Path path = new Path();
    path.moveTo(h, 0);
    path.lineTo(0, -h);
    path.lineTo(2 * h, -h);
    path.lineTo(3 * h, 0);
    path.lineTo(2 * h, h);
    path.lineTo(0, h);
    return path;
  }

  /**
   * Delegates to reset6, so every track, waypoint and label is discarded, not only the projected
   * screen data.
   */
  @Override
  public final void reset() {
    this.reset6();
  }

  // Projects all tracks to the screen and draws them with their markers
  @Override
  public final void draw(final Canvas canvas, final View view) {
    // Order of the early exits: hidden overlay; a map mode other than 0 unless this overlay is
    // mode 7; no track with at least two points.
    if (!this.trackVisible) return;
    MapFragmentBase mapFragment = AFTrack.mapFragment;
    if (MapFragmentBase.getMapMode() != 0 && mode != 7) return;
    if (!getDrawablePoints()) return;
    // Created once with both sides twice the larger view dimension and centred on the view. For
    // example, a 1080x1920 view gives a 3840x3840 bitmap with offsetX = (3840-1080)/2 = 1380 and
    // offsetY = (3840-1920)/2 = 960.
    if (offscreenBitmap == null) {
      int s = Math.max(view.getWidth(), view.getHeight());
      int r = Math.max(view.getWidth(), view.getHeight());
      offscreenBitmap = Bitmap.createBitmap(s * 2, r * 2, Bitmap.Config.ARGB_8888);
      offsetX = (s * 2 - view.getWidth()) / 2;
      offsetY = (r * 2 - view.getHeight()) / 2;
      offscreenCanvas = new Canvas(offscreenBitmap);
    }
    // Cleared every frame, because large segments are composed into it and blitted, and the
    // previous frame's pixels would otherwise remain.
    offscreenCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    System.currentTimeMillis();
    MapProjection projection0 = this.projection;
    // The comparison is by reference; on any new projection object, each style loses its screen
    // points, altitude state, bounds and paths, so the loop below projects it again from index 0.
    if (projection0 != MapFragmentBase.getProjection()) {
      /* new projection, reset draw state */
      Collection tracks0 = this.tracks.values();
      for (RouteStyle style : (Collection<RouteStyle>) tracks0) {
        style.lines = new CopyOnWriteArrayList<>();
        style.scale = 0.0F;
        style.strokeCount = 0;
        style.index = 0;
        style.bounds.set(0, 0, 0, 0);
        style.enabled = true;
        for (PathSegment ps : (CopyOnWriteArrayList<PathSegment>) RouteStyle.getMarkers(style)) {
          ps.path.reset();
        }
        RouteStyle.getMarkers(style).clear();
      }
      // Dropped here so the rectangle is sized again from the new projection.
      this.cachedRect = null;
    }
    Point screenSize = mapFragment.getScreenSize();
    // Without a screen size nothing is drawn, and the projection field is not yet updated, so the
    // reset above runs again on the next frame.
    if (screenSize.x == 0 && screenSize.y == 0) return;
    this.projection = MapFragmentBase.getProjection();

    if (this.projection == null) return;
    if (this.projection.getMapHeight() == 0) return;
    if (this.cachedRect == null) {
      if (this.projection != null) {
        int s = Math.max(this.projection.getMapWidth(), this.projection.getMapHeight());
        int r = Math.max(this.projection.getMapWidth(), this.projection.getMapHeight());
        this.cachedRect = new Rect(0, 0, 2 * s, 2 * r);
      }
    }
    Rect clipBounds = canvas.getClipBounds();
    // Despite the variable name, the value comes from getMetersPerPixel(); for example 0.5 times
    // an off-route distance of 20, times 2, gives a corridor width of 20.
    float currentPixelsPerMeter = this.projection.getMetersPerPixel();
    strokeWidth = (strokeWidth = currentPixelsPerMeter) * RouteManager.getOffRouteDistance() * 2;

    this.outlinePaint.setStrokeWidth(strokeWidth);

    final Collection tracks1 = this.tracks.values();
    for (RouteStyle style : (Collection<RouteStyle>) tracks1) {
      style.markerPaint.setStrokeWidth(strokeWidth);
      CopyOnWriteArrayList segment = style.fillPaths;
      int pathPt = 0;
      int segStartPt = segment.size();
      // A track with no points is skipped; a track with one point is still projected, but only
      // tracks with two or more points make draw run at all.
      if (segStartPt == 0) continue;

      // Shifting the stored point changes it in place, so each point is shifted at most once: for
      // example, -179500000 becomes 180500000, which is 180.5 degrees.
      GeoPoint2 startTrackPt = (GeoPoint2) segment.get(0);
      if (dateLineCrossing) {
        if (startTrackPt.lonE6 < 0)
          startTrackPt.lonE6 += 360 * 1000 * 1000;
      }
      this.startPoint = this.projection.coordsToPoint((double) startTrackPt.latE6 / 1000000.0D, (double) startTrackPt.lonE6 / 1000000.0D, this.zoomLevel, screenSize, this.startPoint);

      // A failed projection ends the whole draw, so later tracks, waypoints and labels are skipped
      // for this frame.
      if (this.startPoint == null) return;
      // The scratch point holds where the first point was projected when the cache was built, so
      // this difference is the map movement since then.
      this.screenOffset.set(this.startPoint.x - RouteStyle.getScratchPoint(style).x, this.startPoint.y - RouteStyle.getScratchPoint(style).y);

      // shift the already projected points by the map movement
      if (style.index < segStartPt && style.lines.size() > 0) {
        for (int j = 0; j < style.index; j++) {
          Point lastPoint = (Point) style.lines.get(j);
          lastPoint.offset(this.screenOffset.x, this.screenOffset.y);
        }
        RouteStyle.getScratchPoint(style).set(this.startPoint.x, this.startPoint.y);
        for (PathSegment ps : (CopyOnWriteArrayList<PathSegment>) RouteStyle.getMarkers(style)) {
          ps.path.offset(this.screenOffset.x, this.screenOffset.y);
        }
      }
      boolean calloutFound = false;
      // Projects only points not cached yet, from style.index up to the current count, so a
      // growing track costs one projection per new point per frame.
      while (style.index < segStartPt) {
        GeoPoint2 geoPt = (GeoPoint2) segment.get(style.index);
        if (geoPt == null) break;
        if (dateLineCrossing) {
          if (geoPt.lonE6 < 0)
            geoPt.lonE6 += 360 * 1000 * 1000;
        }
        this.currentPoint = this.projection.coordsToPoint((double) geoPt.latE6 / 1000000.0, (double) geoPt.lonE6 / 1000000.0, this.zoomLevel, screenSize, null);

        // The bounds start at the first point and grow to enclose every projected point; draw uses
        // them for the clip test and the 2048 px size check.
        if (style.index == 0) {
          style.bounds.set(currentPoint.x, currentPoint.y, currentPoint.x, currentPoint.y);
        } else {
          style.bounds.set(Math.min(this.currentPoint.x, style.bounds.left), Math.min(this.currentPoint.y, style.bounds.top),
                           Math.max(this.currentPoint.x, style.bounds.right), Math.max(this.currentPoint.y, style.bounds.bottom));
        }
        style.lines.add(this.currentPoint);
        // Labels and points are appended together in addPoint, so the same index normally matches;
        // the fallback to index - 1 covers a list that is one shorter.
        int k = style.index < style.labels.size() ? style.index : style.index - 1;
        if (style.labels.get(k) != null && ((TrackPoint) style.labels.get(k)).label != null)
          calloutFound = true;
        // style.scale holds the previous point's altitude. The second point sets the first
        // segment's colour: 0 when both altitudes are 0, 1 when rising, 2 otherwise. After that, a
        // new segment starts at a reversal, and a track that began with colour 0 stays one neutral
        // segment. For example, altitudes 100, 105, 103 give colour 1, then a colour 2 segment
        // starting at the third point.
        if (this.showUpDownHill) {
          // segments are split by altitude change: 1 = uphill, 2 = downhill
          if (style.index == 0) {
            RouteStyle.getScratchPoint(style).set(this.currentPoint.x, this.currentPoint.y);
            RouteStyle.getMarkers(style).add(new PathSegment(style.strokeCount, new Path()));
            final Path first = ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).path;
            first.moveTo(this.currentPoint.x, this.currentPoint.y);
          } else if (style.index == 1) {
            if (style.scale == 0.0F && geoPt.altitude == 0) {
              style.strokeCount = 0;
              ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).color = 0;
            } else {
              if ((float) geoPt.altitude > style.scale) {
                style.strokeCount = 1;
                ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).color = 1;
              } else if ((float) geoPt.altitude <= style.scale) {
                style.strokeCount = 2;
                ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).color = 2;
              }
            }
          } else {
            // The old segment is closed at this point and the new one starts here, so the two
            // coloured pieces meet with no gap.
            if ((float) geoPt.altitude > style.scale && style.strokeCount == 2) {
              // close the downhill segment and start an uphill one at this point
              final Path oldPath = ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).path;
              oldPath.lineTo(this.currentPoint.x, this.currentPoint.y);
              RouteStyle.getMarkers(style).add(new PathSegment(1, new Path()));
              final Path newPath = ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).path;
              newPath.moveTo(this.currentPoint.x, this.currentPoint.y);
              style.strokeCount = 1;
            } else if ((float) geoPt.altitude < style.scale && style.strokeCount == 1) {
              // close the uphill segment and start a downhill one at this point
              final Path oldPath = ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).path;
              oldPath.lineTo(this.currentPoint.x, this.currentPoint.y);
              RouteStyle.getMarkers(style).add(new PathSegment(2, new Path()));
              final Path newPath = ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).path;
              newPath.moveTo(this.currentPoint.x, this.currentPoint.y);
              style.strokeCount = 2;
            } else {
              // Equal altitude, or a neutral track, keeps extending the current segment.
              if (RouteStyle.getMarkers(style).size() > 0) {
                final Path oldPath = ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).path;
                oldPath.lineTo(this.currentPoint.x, this.currentPoint.y);
              }
            }
          }
        } else if (style.index == 0) {
          // upon first point being visited, move there
          RouteStyle.getScratchPoint(style).set(this.currentPoint.x, this.currentPoint.y);
          RouteStyle.getMarkers(style).add(new PathSegment(style.strokeCount, new Path()));
          final Path first = ((PathSegment) RouteStyle.getMarkers(style).get(RouteStyle.getMarkers(style).size() - 1)).path;
          first.moveTo(this.currentPoint.x, this.currentPoint.y);
        } else {
          // from the second point onwards, extend the path out
          int pp = RouteStyle.getMarkers(style).size();
          if (pp > 0)
            try {
              Path p = ((PathSegment) RouteStyle.getMarkers(style).get(pp - 1)).path;
              p.lineTo(this.currentPoint.x, this.currentPoint.y);
            }
            catch (Exception e) {
            }
        }

        // Stored for the next point's uphill/downhill comparison.
        style.scale = geoPt.altitude;

        // origin always ends up at the last projected point; the live-position line and the start
        // marker are drawn from it.
        if (style.origin == null) style.origin = new Point();
        style.origin.set(this.currentPoint.x, this.currentPoint.y);

        // Advancing the index persists across frames, so the next draw resumes after this point.
        style.index++;
      }
      // calloutFound is set only by points projected in this frame, so the hint cache is rebuilt
      // only when a new labelled point arrives, and then for every labelled point.
      if (showRouteHints && calloutFound) {
        if (RouteStyle.getPointCache(style) == null)
          RouteStyle.setPointCache(style, new HashMap<>());
        else
          RouteStyle.getPointCache(style).clear();

        int i = 0;
        for (TrackPoint tp : (CopyOnWriteArrayList<TrackPoint>) style.labels) {
          String label = tp.label;
          if (label != null && i < style.lines.size()) {
            FileUtils.parseSymbol(label.split(";")[0]);
            app.overlay.RouteOverlay hint = new app.overlay.RouteOverlay();
            // The hint is centred on this projected point and stored under it as the key; the
            // points around it within 50 px form its local path.
            Point pp = (Point) style.lines.get(i);
            Rect nearBox = new Rect(pp.x - 50,
                               pp.y - 50,
                               pp.x + 50,
                               pp.y + 50);
            hint.path = new Path();
            // Neighbours within ±10 indices are considered, limited to the projected line count. For
            // example, i = 25 scans indices 15..34, and i = 3 scans 0..12. A neighbour is kept if
            // it lies inside the 100×100 box or is a direct neighbour.
            int startLine = i > 10 ? i - 10 : 0;
            int endLine = i + 10 < style.lines.size() ? i + 10 : style.lines.size();
            // Tracing the assignments: after the loop, last is the final kept neighbour and
            // previous the one kept before it, so the pair gives the direction of the line where
            // it leaves the hint area.
            Point last = null;
            Point previous = null;
            for (int j = startLine; j < endLine; j++) {
              Point p = (Point) style.lines.get(j);
              if (nearBox.contains(p.x, p.y) || j == i - 1 || j == i + 1) {
                if (hint.path.isEmpty()) {
                  hint.path.moveTo(p.x, p.y);
                  last = previous;
                } else {
                  hint.path.lineTo(p.x, p.y);
                }
                previous = last;
                last = p;
              }
            }
            // Both end points are stored relative to the hint point, so they stay valid when the
            // whole line is shifted.
            if (last != null) {
              hint.startPoint = new Point(last);
              hint.startPoint.offset(-pp.x, -pp.y);
            }
            if (previous != null) {
              hint.endPoint = new Point(previous);
              hint.endPoint.offset(-pp.x, -pp.y);
            }
            // Moves the path into a 100 by 100 local box with the hint point at (50,50); the
            // drawing code shifts it back by -50.
            hint.path.offset(-pp.x + 50, -pp.y + 50);
            RectF rectF = new RectF(0.0f + 5,
                                    0.0f + 5, 100 - 5,
                                    100 - 5);
            Path boundingPath = new Path();
            boundingPath.addRoundRect(rectF,
                                      10.0F, 10.0F, Path.Direction.CW);
            RouteStyle.getPointCache(style).put(pp, hint);
          }
          i++;
        }
      }

      // pathPt is 0, so the first point is projected again to measure the offset used for drawing.
      GeoPoint2 geoPt = (GeoPoint2) segment.get(pathPt);
      if (dateLineCrossing) {
        if (geoPt.lonE6 < 0)
          geoPt.lonE6 += 360 * 1000 * 1000;
      }
      this.startPoint = this.projection.geoToPointInto(new GeoPoint(geoPt.latE6, geoPt.lonE6), this.zoomLevel, screenSize, this.startPoint);
      // Right after the cache was brought up to date this is zero. When no new points arrived, it
      // carries the movement since caching: for example, a first point cached at x = 200 and now
      // at x = 230 shifts every cached point 30 px right.
      this.screenOffset = new Point(this.startPoint.x - RouteStyle.getScratchPoint(style).x, this.startPoint.y - RouteStyle.getScratchPoint(style).y);

      // The points mode draws a 4 px circle at each cached point instead of any path.
      if (showLineAsPoints) {
        for (int j = 0; j < style.index; j++) {
          Point lastPoint = (Point) style.lines.get(j);
          canvas.drawCircle((float) (lastPoint.x + this.screenOffset.x), (float) (lastPoint.y + this.screenOffset.y), 4.0F, routePaint);
        }
      } else {
        Point lastPoint = new Point();
        // Shifted copy of the bounds, used for the clip test and the large-path check.
        Rect rect1 = new Rect(style.bounds);
        rect1.offset(this.screenOffset.x, this.screenOffset.y);
        CopyOnWriteArrayList markers = RouteStyle.getMarkers(style);
        for (PathSegment ps : (CopyOnWriteArrayList<PathSegment>) markers) {
          Path tp = this.scratchPath;
          // The cached path is copied before shifting, so repeated frames do not move it more than
          // once.
          tp.set(ps.path);
          tp.offset(this.screenOffset.x, this.screenOffset.y);

          Paint p = style.linePaint;
          // connect the end of the recorded track with the current position
          if (mode == 0 && AFTrack.runTrack && !AFTrack.trackPaused && style.enabled
              && markers.get(markers.size() - 1) == ps) {
            // Only the last segment of an enabled track, while recording is running and not
            // paused, gets a line from its final point to the current position.
            lastPoint = this.projection.coordsToPoint(AFTrack.getMapSettings().getLatitude(), AFTrack.getMapSettings().getLongitude(), this.zoomLevel, screenSize, lastPoint);
            canvas.drawLine(style.origin.x + this.screenOffset.x, style.origin.y + this.screenOffset.y, lastPoint.x, lastPoint.y, p);
          }
          // Uphill and downhill segments use the primary and secondary colours, and arrows take
          // the same colour; they skip the clip test that neutral segments get.
          if (ps.color == 1) {
            if (this.showLineAsArrows) {
              this.arrowPaint.setColor(this.primaryPaint.getColor());
              canvas.drawPath(tp, this.arrowPaint);
            } else
              canvas.drawPath(tp, this.primaryPaint);
          } else if (ps.color == 2) {
            if (this.showLineAsArrows) {
              this.arrowPaint.setColor(this.secondaryPaint.getColor());
              canvas.drawPath(tp, this.arrowPaint);
            } else {
              canvas.drawPath(tp, this.secondaryPaint);
            }
          } else {
            // Neutral segments are drawn only if their shifted bounds touch the canvas clip.
            if (Rect.intersects(clipBounds, rect1)) {
              Paint paint1 = style.markerPaint;
              Paint paint2 = style.outlinePaint;
              // very large paths are drawn through the offscreen bitmap
              if (rect1.width() > 2048 || rect1.height() > 2048) {
                tp.offset(offsetX, offsetY);

                if (this.showLineAsArrows) {
                  // In mode 1 the corridor is drawn first, wide and translucent, and the arrows
                  // are drawn on top of it.
                  if (mode == 1 && AFTrack.showRouteCorridor) offscreenCanvas.drawPath(tp, paint1);
                  offscreenCanvas.drawPath(tp, this.arrowPaint);
                } else {
                  // With the corridor shown, no outline is drawn; otherwise, while following, a
                  // dark outline 4 px wider than the run line goes underneath.
                  if (mode == 1 && AFTrack.showRouteCorridor) offscreenCanvas.drawPath(tp, paint1);
                  else if (mode == 1 && AFTrack.followPosition) {
                    paint2.setStrokeWidth(runLineWidth + 4);
                    offscreenCanvas.drawPath(tp, paint2);
                  }
                  // Paint choice: mode 7 uses the red dashes, mode 1 while following uses the
                  // style's run fill paint, and any other case uses the style's line paint.
                  offscreenCanvas.drawPath(tp, mode == 7 ? this.dashPaint : mode == 1 && AFTrack.followPosition ? style.fillPaint : p);
                }
                canvas.drawBitmap(offscreenBitmap, -offsetX, -offsetY, null);
              } else {
                if (this.showLineAsArrows) {
                  if (mode == 1 && AFTrack.showRouteCorridor) canvas.drawPath(tp, paint1);
                  canvas.drawPath(tp, this.arrowPaint);
                } else {
                  if (mode == 1 && AFTrack.showRouteCorridor) canvas.drawPath(tp, paint1);
                  else if (mode == 1 && AFTrack.followPosition) {
                    paint2.setStrokeWidth(runLineWidth + 4);
                    canvas.drawPath(tp, paint2);
                  }
                  canvas.drawPath(tp, mode == 7 ? this.dashPaint :
                      mode == 1 && AFTrack.followPosition ? style.fillPaint : p);
                }
              }
            }
          }
        }
      }
      // Draws something only in mode 7.
      drawCurrentPosition(canvas, style);

      // The navigation aids are drawn only in mode 1, while following the position with track
      // points shown, and with exactly one route loaded.
      if (mode == 1 && AFTrack.followPosition && showPoints && this.tracks.size() == 1) {
        Point currentSignalPoint = new Point();
        currentSignalPoint = this.projection.coordsToPoint(AFTrack.getMapSettings().getLatitude(),
                                                           AFTrack.getMapSettings().getLongitude(),
                                                           this.zoomLevel, screenSize, currentSignalPoint);

        Point currentTargetPoint = new Point();
        currentTargetPoint = this.projection.coordsToPoint(RouteManager.getCurrentTargetPoint().latitude,
                                                           RouteManager.getCurrentTargetPoint().longitude,
                                                           this.zoomLevel, screenSize, currentTargetPoint);
        double error[] = new double[2];
        // movementBearing comes from RouteCalculator.getPolarAngle of the knots conversion of the
        // settings' satelliteCount field; a value of 0 suppresses the layline drawing below.
        double movementBearing = RouteCalculator.getPolarAngle((float) GeoFormat.msToKnots(AFTrack.getMapSettings().satelliteCount));
        TrackPoint pointCopy = new TrackPoint();
        TrackPoint target = pointCopy;
        // computeTackRoute receives a separate TrackPoint filled from the current target instead
        // of the route manager's instance.
        target.copyFrom(RouteManager.getCurrentTargetPoint());
        final TrackPoint routeBearing = RouteCalculator.computeTackRoute(AFTrack.getMapSettings(), target,
                                                                     movementBearing, error);
        // The turning-point legs need a result from computeTackRoute with a positive error[1] and
        // a map that is not locked; otherwise a single dashed line joins target and position.
        if (this.showHeadingLine && !MapFragmentBase.locked
            && routeBearing != null
            && error[1] > 0) {
          double bearing = TrackManager.bearingBetween(AFTrack.getMapSettings(), routeBearing);
          double distance = TrackManager.distanceBetween(AFTrack.getMapSettings(), routeBearing);

          Point currentHeadingPoint = new Point(0, 0);
          // The screen length is getMetersPerPixel() times the distance: for example, 0.5 times
          // 200 gives 100 px.
          double distanceMeters = this.projection.getMetersPerPixel() * distance;
          // Screen y grows downwards, so a bearing of 0 moves up: x adds d times sin and y
          // subtracts d times cos. For example, bearing 90 with d = 100 gives x + 100 and the same
          // y.
          currentHeadingPoint.x = (int) ((double) currentSignalPoint.x + distanceMeters * Math.sin(Math.PI * (bearing / 180.0d)));
          currentHeadingPoint.y = (int) ((double) currentSignalPoint.y - distanceMeters * Math.cos(Math.PI * (bearing / 180.0d)));
          // Two dashed legs: position to turning point, then turning point to target.
          canvas.drawLine(currentSignalPoint.x, currentSignalPoint.y, currentHeadingPoint.x, currentHeadingPoint.y, this.warningPaint);
          canvas.drawLine(currentHeadingPoint.x, currentHeadingPoint.y, currentTargetPoint.x, currentTargetPoint.y, this.warningPaint);
          if (showLaylineOnWaypoint && movementBearing != 0) {
            // heading is read from the settings' dilution field.
            double heading = AFTrack.getMapSettings().dilution;
            // heading compared with the bearing to the waypoint
            double angleDelta = GeoFormat.angleDifference(0, heading - bearing);
            // This distance result is not used by the drawing below.
            TrackManager.distanceBetween(AFTrack.getMapSettings(), RouteManager.getCurrentTargetPoint());
            // When heading and bearing differ by less than 90 degrees, the layline at the target
            // is drawn opposite the heading: for example, heading 30 and bearing 50 give 210.
            double bearingToUse = heading;
            if (Math.abs(angleDelta) < 90) {
              // reverse the direction to get the parallel line
              bearingToUse += 180d;
            }
            Point currentLaylinePoint = new Point(0, 0);
            currentLaylinePoint.x = (int) ((double) currentTargetPoint.x + distanceMeters * Math.sin(Math.PI * (bearingToUse / 180.0d)));
            currentLaylinePoint.y = (int) ((double) currentTargetPoint.y - distanceMeters * Math.cos(Math.PI * (bearingToUse / 180.0d)));
            canvas.drawLine(currentTargetPoint.x, currentTargetPoint.y, currentLaylinePoint.x, currentLaylinePoint.y, this.bearingPaint);
            // The compass lines are drawn at the opposite heading plus and minus movementBearing,
            // at full length; for example, heading 30 and movementBearing 40 give lines at 250 and
            // 170 degrees.
            double oppositeHeading = heading + 180d;
            // Compass dir
            canvas.drawLine(currentTargetPoint.x,
                            currentTargetPoint.y,
                            (currentLaylinePoint.x = (int) ((double) currentTargetPoint.x + distanceMeters *
                                Math.sin(Math.PI * ((oppositeHeading + movementBearing) / 180.0d)))),
                            (currentLaylinePoint.y = (int) ((double) currentTargetPoint.y - distanceMeters *
                                Math.cos(Math.PI * ((oppositeHeading + movementBearing) / 180.0d)))), this.compassPaint);
            canvas.drawLine(currentTargetPoint.x,
                            currentTargetPoint.y,
                            (currentLaylinePoint.x = (int) ((double) currentTargetPoint.x + distanceMeters *
                                Math.sin(Math.PI * ((oppositeHeading - movementBearing) / 180.0d)))),
                            (currentLaylinePoint.y = (int) ((double) currentTargetPoint.y - distanceMeters *
                                Math.cos(Math.PI * ((oppositeHeading - movementBearing) / 180.0d)))), this.compassPaint);
            // A closed wedge at plus and minus half the angle, three quarters as long: with the
            // numbers above and 100 px, the tips are 75 px out at 230 and 190 degrees.
            double halfAngle = movementBearing / 2.0;
            double shortDistance = distanceMeters * 3.0 / 4.0;
            currentLaylinePoint.x = (int) ((double) currentTargetPoint.x + shortDistance *
                Math.sin(Math.PI * ((oppositeHeading + halfAngle) / 180.0d)));
            currentLaylinePoint.y = (int) ((double) currentTargetPoint.y - shortDistance *
                Math.cos(Math.PI * ((oppositeHeading + halfAngle) / 180.0d)));
            Path compassPath = new Path();
            compassPath.moveTo(currentTargetPoint.x, currentTargetPoint.y);
            compassPath.lineTo(currentLaylinePoint.x, currentLaylinePoint.y);
            currentLaylinePoint.x = (int) ((double) currentTargetPoint.x + shortDistance *
                Math.sin(Math.PI * ((oppositeHeading - halfAngle) / 180.0d)));
            currentLaylinePoint.y = (int) ((double) currentTargetPoint.y - shortDistance *
                Math.cos(Math.PI * ((oppositeHeading - halfAngle) / 180.0d)));
            compassPath.lineTo(currentLaylinePoint.x, currentLaylinePoint.y);
            compassPath.lineTo(currentTargetPoint.x, currentTargetPoint.y);
            canvas.drawPath(compassPath, this.bearingPaint);
          }
        } else {
          canvas.drawLine(currentTargetPoint.x, currentTargetPoint.y, currentSignalPoint.x, currentSignalPoint.y, this.warningPaint);
        }
        // The radius equals half of strokeWidth, so the circle's edge lines up with the sides of
        // the corridor stroke.
        float radius = projection.getMetersPerPixel() * RouteManager.getOffRouteDistance();
        canvas.drawCircle(currentTargetPoint.x, currentTargetPoint.y, radius, this.markerPaint);
      }
      boolean showRotation = this.showRotation;
      Point markPoint = this.tempPoint;
      Paint strokePaint = this.highlightStrokePaint;
      // The symbol bubble for the nearest route index needs a valid nearestIndex and mode 1, while
      // following or previewing the route.
      if (showRotation && RouteManager.nearestIndex != -1 && (AFTrack.followPosition || AFTrack.routePreview)
          && mode == 1) {
        canvas.save();
        // The canvas is turned by 360 minus getRotation() around the marked point, between save
        // and restore, so only the bubble is affected.
        float rotation = this.getRotation();
        app.overlay.RouteOverlay hint = RouteManager.findSegmentByIndex(RouteManager.nearestIndex);
        if (hint != null) {
          // pathPoints[0] of the segment found for that index selects the drawable through
          // FileUtils.getSymbolResource.
          int symbol = hint.pathPoints[0];
          int size1 = hint.pathPoints[1];
          Bitmap symbolBitmap = BitmapFactory.decodeResource(AFTrack.getAppContext().getResources(), FileUtils.getSymbolResource(symbol, true));
          // The cached point is shifted like every other cached coordinate before use.
          markPoint.set(((Point) style.lines.get(RouteManager.nearestIndex)).x,
                        ((Point) style.lines.get(RouteManager.nearestIndex)).y);
          markPoint.offset(this.screenOffset.x, this.screenOffset.y);
          canvas.rotate(360.0F - rotation, markPoint.x, markPoint.y);
          // All offsets are relative to the marked point: the circle has radius 64 and its centre
          // at (+64, -64), the leader runs from (+18, -18) to the point, and the bitmap fills (16,
          // -112) to (112, -16), a 96 px square with the same centre.
          canvas.drawCircle(markPoint.x + 48 + 16, markPoint.y - 48 - 16, 64.0F, this.highlightPaint);
          canvas.drawCircle(markPoint.x + 48 + 16, markPoint.y - 48 - 16, 64.0F, strokePaint);
          canvas.drawLine(markPoint.x + 18, markPoint.y - 18, markPoint.x, markPoint.y, strokePaint);
          canvas.drawBitmap(symbolBitmap, null,
                            new Rect(markPoint.x + 16, markPoint.y - 96 - 16,
                                     markPoint.x + 96 + 16, markPoint.y - 16),
                            this.routePaint);
        }
        canvas.restore();
      }

      // Start marker conditions: mode 1, hashStage 1 on the current route, zoom above the minimum,
      // a single track and a loaded bitmap. It is drawn at origin, the last projected point.
      if (mode == 1 && showStartMarker &&
          RouteManager.getCurrentRoute().hashStage == 1 &&
          this.zoomLevel > this.minZoomForLabels && this.tracks.size() == 1 && this.markerBitmap != null) {
        markPoint.set(style.origin.x, style.origin.y);
        markPoint.offset(this.screenOffset.x, this.screenOffset.y);

        canvas.drawBitmap(this.markerBitmap, (float) (markPoint.x - this.waypointOffset.x), (float) (markPoint.y - this.waypointOffset.y), this.routePaint);
        // The hit region is refreshed only while not following, so a tap then opens the dialog
        // from onTapEvent.
        if (!AFTrack.followPosition) {
          if (hitRegion == null)
            hitRegion = new Region();
          this.hitRegion.set(markPoint.x - 25, markPoint.y - 25,
                             markPoint.x + 25, markPoint.y + 25);
        }
      }
      // Each labelled point gets a black ring with radius lineWidth; the label index is assumed to
      // match the cached point index.
      if (mode == 1 && this.zoomLevel > this.minZoomForLabels && !AFTrack.followPosition && style.labels != null) {
        int labelIndex = 0;
        for (TrackPoint tp : (CopyOnWriteArrayList<TrackPoint>) style.labels) {
          // Labels beyond the number of cached points are skipped, which covers points that are
          // not projected yet.
          if (tp != null && tp.label != null && labelIndex < style.lines.size()) {
            Point pp = (Point) style.lines.get(labelIndex);
            canvas.drawCircle(pp.x + this.screenOffset.x, pp.y + this.screenOffset.y, (float) this.lineWidth, strokePaint);
          }
          labelIndex++;
        }
      }

      // Each cached hint is drawn at its key point, shifted by the current offset, as an arrowhead
      // plus the local path, each outlined black and then drawn white.
      if (mode == 1 && this.zoomLevel > this.minZoomForLabels && showRouteHints && RouteStyle.getPointCache(style) != null) {
        final Set entrySet = RouteStyle.getPointCache(style).entrySet();
        Point ppx = new Point();
        for (Map.Entry n : (Set<Map.Entry>) entrySet) {
          ppx.set(((Point) n.getKey()).x, ((Point) n.getKey()).y);
          ppx.offset(screenOffset.x, screenOffset.y);
          app.overlay.RouteOverlay hint = (app.overlay.RouteOverlay) n.getValue();
          // atan2 gives the direction from endPoint to startPoint; subtracting 90 turns the +y
          // triangle onto it. For example, with start directly right of end, atan2 is 0, the
          // rotation is -90, and the tip points along +x.
          double angle = Math.toDegrees(Math.atan2(hint.startPoint.y - hint.endPoint.y, hint.startPoint.x - hint.endPoint.x)) - 90;
          Path p = new Path(arrowPath);
          p.offset(ppx.x + hint.startPoint.x, ppx.y + hint.startPoint.y);
          canvas.save();
          // Rotation is around the same point the triangle was moved to, so it turns in place.
          canvas.rotate((float) (angle), ppx.x + hint.startPoint.x, ppx.y + hint.startPoint.y);
          calloutPaint.setColor(Color.BLACK);
          calloutPaint.setStrokeWidth(lineWidth * 2);
          canvas.drawPath(p, calloutPaint);
          calloutPaint.setColor(Color.WHITE);
          calloutPaint.setStrokeWidth(lineWidth);
          canvas.drawPath(p, calloutPaint);
          canvas.restore();
          p = new Path(hint.path);
          // Undoes the +50 shift applied when the hint was built, so the path's centre lands back
          // on the hint point.
          p.offset(ppx.x - 50, ppx.y - 50);
          calloutStrokePaint.setColor(Color.BLACK);
          calloutStrokePaint.setStrokeWidth(lineWidth * 2);
          canvas.drawPath(p, calloutStrokePaint);
          calloutStrokePaint.setColor(Color.WHITE);
          calloutStrokePaint.setStrokeWidth(lineWidth);
          canvas.drawPath(p, calloutStrokePaint);
        }
      }
    }

    // Waypoints and labels are drawn after every track, so they sit on top of the lines.
    this.drawWaypoints(canvas, screenSize);
    this.drawLabels(canvas, screenSize);
  }

  @Override
  public final void release() {
  }

  /**
   * Tap handling happens only on ACTION_UP and is checked in order: route waypoint icons, the
   * labelled points on the line, the start-marker region, then the mode 0 photo locations. The
   * first hit returns true; other actions return false.
   */
  @Override
  public final boolean onTapEvent(final MotionEvent event, final MapFragmentBase mapView) {
    String routeTrackName = AFTrack.currentTrackName;
    // A completely locked map ignores taps.
    if (MapFragmentBase.lockComplete) return false;
    ArrayList waypoints = this.labels;
    // The early exits cover: nothing tappable in mode 1 or mode 0, every mode 7 tap, and more than
    // one loaded track.
    if (mode == 1 && hitRegion == null && waypoints.size() == 0) return false;
    ArrayList tracks1 = this.trackPoints;
    if (mode == 0 && tracks1.size() == 0) return false;
    if (mode == 7) return false;
    ConcurrentHashMap tracks2 = this.tracks;
    if (tracks2.size() > 1) return false;
    int x = (int) event.getX();
    int y = (int) event.getY();

    // The touch rectangle has the waypoint bitmap's size, centred on the touch; for example, a
    // 48x48 bitmap gives ±24 px around the tap.
    int deltaX = waypointBitmap.getWidth() / 2;
    int deltaY = waypointBitmap.getHeight() / 2;
    Rect touchRect = new Rect();
    touchRect.set(x - deltaX, y - deltaY, x + deltaX, y + deltaY);

    if (event.getAction() == MotionEvent.ACTION_UP) {
      MapDialogHandler dialogHandler = this.listener;
      if (mode == 1 && waypoints.size() > 0) {
        // Positions are those written by drawLabels on the last frame. A hit returns true whenever
        // a handler exists, but only type 11 opens the web dialog; without a handler the search
        // continues.
        for (Waypoint2 wp : (ArrayList<Waypoint2>) waypoints) {
          if (wp.point != null && touchRect.contains(wp.point.x, wp.point.y)) {
            String name = wp.name;
            String description = wp.description;
            if (dialogHandler != null) {
              MapDialogHandler handler = (MapDialogHandler) dialogHandler;
              switch (handler.type) {
                case 11:
                  handler.fragment.showWebDialog(name, description);
                  break;
                default:
                  break;
              }
              return true;
            }
          }
        }
      }
      // Hit-tests the cached line points plus the current screen offset; one index runs across the
      // points, and the single-track check above keeps it aligned with that track's labels.
      if (mode == 1 && !AFTrack.followPosition) {
        Collection t = tracks2.values();
        int index = 0;
        for (RouteStyle s : (Collection<RouteStyle>) t) {
          for (Point p : (CopyOnWriteArrayList<Point>) s.lines) {
            Point newP = new Point(p);
            if (touchRect.contains(newP.x + this.screenOffset.x, newP.y + this.screenOffset.y)) {
              TrackPoint tp = (TrackPoint) s.labels.get(index);
              // Only labelled points that are not the last one react, and only when RouteManager
              // has a segment for that index.
              if (tp.label != null && index < s.labels.size() - 1) {
                app.overlay.RouteOverlay hint = RouteManager.findSegmentByIndex(index);
                if (hint == null) return true;
                String label = tp.label;
                // Field 0 of the semicolon-separated label selects the symbol passed to
                // FileUtils.setSelectedSymbol.
                String[] labelArray = label.split(";");
                FileUtils.setSelectedSymbol(FileUtils.parseSymbol(labelArray[0]));
                int poi_index_name = 1;
                int poi_index_detail = -1;
                try {
                  poi_index_name = Double.valueOf(labelArray[1]).intValue();
                  if (labelArray.length > 2) {
                    poi_index_detail = Double.valueOf(labelArray[2]).intValue();
                  }
                }
                catch (NumberFormatException e) {
                  e.printStackTrace();
                }
                String extra = "";
                if (labelArray.length > 3) {
                  int jl = labelArray.length;
                  if (label.startsWith("RN")) {
                    --jl;
                    try {
                      int value = Integer.parseInt(labelArray[jl]);
                    } catch (NumberFormatException e) {
                      e.printStackTrace();
                    }
                  }
                  for (int jk = 3; jk < jl; jk++) {
                    if (jk > 3) extra = StringUtils.concat(extra, ";");
                    extra = StringUtils.builderOf(extra).append(labelArray[jk]).toString();
                  }
                }
                // The shown text is the segment's own label; when its endLat is positive, " - "
                // and that value formatted with coordFormat are appended.
                label = hint.label;

                if (hint.endLat > 0) {
                  label = StringUtils.builderOf(label, " - ").append(GeoFormat.formatDistanceAuto(hint.endLat, coordFormat)).append("").toString();
                }
                int symbol = hint.pathPoints[0];
                int size = hint.pathPoints[1];
                int sym2 = FileUtils.getSymbolResource(symbol, true);
                Toast toast = Toast.makeText(AFTrack.getAppContext(), label, Toast.LENGTH_LONG);
                if (toast == null) return true;
                toast.getView();
                Activity activity = (Activity) this.activityContext;
                activity.findViewById(android.R.id.content);
                // The message is shown through a SnackBuilder on the activity this overlay was
                // created with.
                SnackBuilder b = new SnackBuilder(activity);
                b.message = label;
                b.duration = sym2;
                b.show();
                return true;
              }
            }
            index++;
          }
        }
      }
      if (mode == 1) {
        // A tap inside the start-marker region is consumed even without a handler; with a handler
        // of type 11 it opens dialog 10.
        if (this.hitRegion != null && this.hitRegion.contains(x, y)) {
          if (dialogHandler != null) {
            switch (((MapDialogHandler) dialogHandler).type) {
              case 11:
                AFTrack.instance.showDialog(10);
                break;
              default:
                break;
            }
          }
          return true;
        }
      }
      if (mode == 0) {
        int index = 0;
        for (NamedLocation waypoint : (ArrayList<NamedLocation>) tracks1) {
          // NamedLocation positions come from drawWaypoints on the last frame; a hit returns true
          // as soon as a handler exists.
          if (waypoint.point != null && touchRect.contains(waypoint.point.x, waypoint.point.y)) {
            if (dialogHandler != null) {
              MapDialogHandler handler = (MapDialogHandler) dialogHandler;
              switch (handler.type) {
                case 11: {
                  int type = MapFragmentBase.viewMode;
                  break;
                }
                case 12: {
                  int type = MapFragmentBase.viewMode;
                  break;
                }
                default: {
                  int type = MapFragmentBase.viewMode;
                  // For handler types other than 11 and 12, the tag text of the tapped location is
                  // used as a file path, and nothing happens if that file does not exist.
                  File file = new File(((NamedLocation) tracks1.get(index)).name);
                  if (!file.exists()) {
                    break;
                  }
                  MapFragmentBase fragment = handler.fragment;
                  if (fragment.fotoView != null) {
                    fragment.setViewMode(0);
                    fragment.fotoView.setVisibility(View.VISIBLE);
                    // Switches the fragment to view mode 0 and opens the photo viewer on the whole
                    // location list at the tapped index.
                    fragment.fotoView.showPhoto(tracks1, index);
                  }
                  break;
                }
              }
              return true;
            }
          }
          index++;
        }
      }
    }
    return false;
  }

  /**
   * Stores the new zoom and throws away each style's projected points and paths, keeping the
   * geographic points, so the next draw projects everything again at that zoom.
   */
  @Override
  public final void setStartIndex(int zoomLevel0) {
    this.zoomLevel = zoomLevel0;
    Collection tracks1 = this.tracks.values();

    for (RouteStyle style : (Collection<RouteStyle>) tracks1) {
      style.lines = new CopyOnWriteArrayList<>();
      style.index = 0;
      style.scale = 0.0F;
      style.strokeCount = 0;
      style.markers.clear();
    }
  }

  /**
   * Creation of a style is locked on the track map, so two callers cannot create two styles for
   * one id; the append that follows runs outside the lock.
   */
  public final void addPoint(final long pointId, final TrackPoint point, app.style.RouteStyle style) {
    synchronized (this.tracks) {
      if (this.tracks.get(pointId) == null) {
        this.tracks.put(pointId, new RouteStyle(this));

        // In mode 0 a track is enabled when there is no visibility filter, the filter is empty, or
        // it maps this id to itself.
        if (this.mode == 0) {
          ((RouteStyle) this.tracks.get(pointId)).enabled = TrackManager.visibleTracks == null
              || TrackManager.visibleTracks.size() == 0 ||
              (((Long) TrackManager.visibleTracks.get(pointId)) != null &&
                   ((Long) TrackManager.visibleTracks.get(pointId)) == pointId);

          // A style with colorIndex -1 takes the next colour from colorList in turn, by track
          // count, and the chosen colour is written back so later tracks using this style reuse
          // it; with one colour in the list, index 0 is always chosen.
          if (style.colorIndex == -1) {
            int ind = (tracks.size() - 1) % this.colorList.size();
            ((RouteStyle) this.tracks.get(pointId)).setColor((Integer) this.colorList.get(ind));
            style.colorIndex = ((RouteStyle) this.tracks.get(pointId)).color;
          } else
            ((RouteStyle) this.tracks.get(pointId)).setColor(style.colorIndex);
        } else {
          if (style.colorIndex == -1) {
            if (tracks.size() > 0) {
              int ind = (tracks.size() - 1) % this.colorList.size();
              ((RouteStyle) this.tracks.get(pointId)).setColor((Integer) this.colorList.get(ind));
              style.colorIndex = ((RouteStyle) this.tracks.get(pointId)).color;
            }
          } else
            ((RouteStyle) this.tracks.get(pointId)).setColor(style.colorIndex);
        }
      }
    }

    if (this.tracks.get(pointId) == null) return;
    if (point == null) return;
    RouteStyle t;
    if ((t = ((RouteStyle) this.tracks.get(pointId))) != null) {
      // Coordinates become integer millionths of a degree, truncated toward zero: for example,
      // 52.5200009 becomes 52520000; altitude is truncated to whole units.
      t.fillPaths.add(new GeoPoint2((int) (point.latitude * 1000000), (int) (point.longitude * 1000000), (int) point.altitude));
      // Labels are kept in the same order as the points, so index i of each list refers to the
      // same point.
      t.labels.add(point);
    }
    // Every tag becomes its own NamedLocation at the point's position, with the tag text as its
    // name.
    if (point.tags != null) {
      for (String tag : (Set<String>) point.tags) {
        NamedLocation named = new NamedLocation();
        named.id = point.pointId;
        named.latitude = point.latitude;
        named.longitude = point.longitude;
        named.name = tag;
        this.trackPoints.add(named);
      }
    }
    // The description is parsed as JSON. "name" defaults to "no name" and "text" to "no text"; if
    // parsing fails, the name stays "no name" and no description is set, and the waypoint is still
    // added.
    if (point.description != null) {
      Waypoint2 wayPoint = new Waypoint2();
      wayPoint.latitude = point.latitude;
      wayPoint.longitude = point.longitude;
      wayPoint.name = "no name";
      try {
        wayPoint.name = new JSONObject(point.description).optString("name", "no name").toString();
        new JSONObject(point.description).optString("label", "");
        wayPoint.description = new JSONObject(point.description).optString("text", "no text").toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      labels.add(wayPoint);
    }
  }

  /**
   * True as soon as any track holds two or more points; draw does nothing otherwise.
   */
  public boolean getDrawablePoints() {
    final Collection tracks1 = this.tracks.values();
    for (RouteStyle style : (Collection<RouteStyle>) tracks1) {
      int count = style.fillPaths.size();
      if (count >= 2)
        return true;
    }
    return false;
  }

  /**
   * Counts stored geographic points across all tracks, including points not projected yet.
   */
  public int getNumberOfPoints() {
    int count = 0;
    final Collection tracks1 = this.tracks.values();
    for (RouteStyle style : (Collection<RouteStyle>) tracks1) {
      count += style.fillPaths.size();
    }
    return count;
  }

  /**
   * Reads the settings for the current mode, then pushes widths and colours into the shared and
   * per-style paints. It can call reset6, which discards all loaded points.
   */
  @Override
  public void getPrefs() {

    if (mode == 1) {
      // An unparsable line size falls back to 5.
      String size = MapAttributeParser.getStringPreference("routelinesize", "5");
      int lw;
      try {
        lw = Integer.parseInt(size);
      }
      catch (NumberFormatException e) {
        lw = 5;
      }
      this.lineWidth = lw;
      // An unparsable run line size also falls back to 5, although the preference default is 10.
      size = MapAttributeParser.getStringPreference("runroutelinesize", "10");
      try {
        lw = Integer.parseInt(size);
      }
      catch (NumberFormatException e) {
        lw = 5;
      }
      runLineWidth = lw;
      FileUtils.initialize(AFTrack.getAppContext());
      this.showLineAsArrows = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("showlineasarrows", false);
      try {
        // getInt throws a ClassCastException when the key holds another type, so a bad stored
        // value falls back to green.
        this.routeColor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("routecolor2", Color.GREEN);
      }
      catch (Exception e) {
        this.routeColor = Color.GREEN;
      }
      try {
        this.runRouteColor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("runroutecolor2", Color.BLUE);
      }
      catch (Exception e) {
        this.runRouteColor = Color.BLUE;
      }
      this.trackVisible = FileUtils.runRouteExists(AFTrack.getAppContext());
      // Compared before the new value is stored: turning the up/down split on or off discards
      // every track, because cached segments were built under the old setting, and callers must
      // add the points again.
      if (this.showUpDownHill != MapAttributeParser.getBooleanPreference("routeupdownhill", false))
        reset6();
      this.showUpDownHill = MapAttributeParser.getBooleanPreference("routeupdownhill", false);

      this.showHeadingLine = FileUtils.isHeadingLineEnabled(AFTrack.getAppContext());
      this.showRouteHints = MapAttributeParser.getBooleanPreference("showroutehints", false);
      this.showRouteMarkers = MapAttributeParser.getBooleanPreference("showroutemarkers", true);
      // Mode 1 always turns on the symbol bubble at the nearest index.
      this.showRotation = true;
      this.coordFormat = GPSPrefs.getLocFormat(AFTrack.getAppContext());
    } else if (mode == 0) {
      this.lineWidth = FileUtils.getTrackLineWidth(AFTrack.getAppContext());
      this.showLineAsPoints = MapAttributeParser.getBooleanPreference("showlineaspoints", false);
      try {
        this.routeColor = FileUtils.getTrackColor(AFTrack.getAppContext());
      }
      catch (Exception e) {
        this.routeColor = Color.RED;
      }
      this.trackVisible = MapAttributeParser.getBooleanPreference("trackvisible", true);
      if (this.showUpDownHill != MapAttributeParser.getBooleanPreference("trackupdownhill", false))
        reset6();
      // When the log mode reported by GPSPrefs is 2, the up/down split is forced off.
      if (GPSPrefs.getSmsLogMode(AFTrack.getAppContext()) != 2)
        this.showUpDownHill = MapAttributeParser.getBooleanPreference("trackupdownhill", false);
      else
        this.showUpDownHill = false;
    } else if (mode == 7) {
      this.lineWidth = FileUtils.getTrackLineWidth(AFTrack.getAppContext());
      lineWidth = (int) StringUtils.multiply(this.lineWidth, this.lineWidth, this.lineWidth, 1.5);
      routeColor = Color.RED;
      showLineAsPoints = false;

      showRotation = false;
      showHeadingLine = false;
      showRouteMarkers = false;
      showUpDownHill = false;
      trackVisible = FileUtils.runRouteExists(AFTrack.getAppContext());
    }
    // Slot 0 of the colour list always holds the current routeColor.
    if (colorList.size() == 0) colorList.add(routeColor);
    else colorList.set(0, routeColor);

    int i = 0;
    for (RouteStyle style : (Collection<RouteStyle>) this.tracks.values()) {
      if (mode == 0) {
        style.index = 0;
      }
      style.linePaint.setStrokeWidth((float) this.lineWidth);
      Paint markerPaint = style.markerPaint;
      markerPaint.setStrokeWidth(strokeWidth);
      markerPaint.setAlpha(30);
      Paint fillPaint = style.fillPaint;
      if (fillPaint != null) {
        fillPaint.setColor(runRouteColor);
        fillPaint.setStrokeWidth((float) this.runLineWidth);
      }
      // Only the first style in the map's iteration order is recoloured to routeColor; the others
      // keep their colours.
      if (i == 0) {
        style.setColor((Integer) colorList.get(0));
      }
      i++;
    }

    this.showPoints = FileUtils.isShowTrackPoints(AFTrack.getAppContext());
    this.zoomLevel = FileUtils.getTrackZoom(AFTrack.getAppContext());
    // Fixed threshold: waypoints, labels and markers appear from zoom 13 upwards.
    this.minZoomForLabels = 12;
    this.showLaylineOnWaypoint = MapAttributeParser.getBooleanPreference("showlaylineonwpt", false);
    secondaryPaint.setStrokeWidth((float) this.lineWidth);
    this.primaryPaint.setStrokeWidth((float) this.lineWidth);
    this.arrowPaint.setStrokeWidth((float) this.lineWidth);
    this.arrowPaint.setColor(this.routeColor);
    outlinePaint.setAlpha(30);
    this.waypointFillPaint.setStrokeWidth((float) this.lineWidth);
    // Arrow spacing follows the width: with r = max(lineWidth/2, 4), the dashes are 5r on and r
    // off, and an arrow is stamped every 3r. For example, lineWidth 10 gives r = 5, 25/5 dashes
    // and a stamp every 15 px, the same as the 15 px arrow length, so the arrows sit end to end.
    int r = this.lineWidth / 2;
    if (r <= 4) r = 4;
    DashPathEffect dashPath1 = new DashPathEffect(new float[]{5 * r, r}, 0.0F);
    Path p = createArrowPath(this.lineWidth);
    PathDashPathEffect effect = new PathDashPathEffect(p, r * 3.0F, 0.0F, PathDashPathEffect.Style.ROTATE);
    this.arrowPaint.setPathEffect(new ComposePathEffect(effect, dashPath1));
    // draw replaces this width with the corridor width on its next frame.
    outlinePaint.setStrokeWidth(this.lineWidth * 5);
  }

  /**
   * Clears each style's collections and then the map itself, so every point added through
   * addPoint, every waypoint and label, and the date-line flag are all gone.
   */
  public final void reset6() {
    final Collection tracks1 = this.tracks.values();
    for (RouteStyle s : (Collection<RouteStyle>) tracks1) {
      s.labels.clear();
      if (s.pointCache != null) s.pointCache.clear();
      s.fillPaths.clear();
      s.markers.clear();
      s.lines.clear();
    }
    this.tracks.clear();
    this.trackPoints.clear();
    this.labels.clear();
    this.dateLineCrossing = false;
  }

  // marks start and end of the track with a crossed circle
  public final void drawCurrentPosition(final Canvas canvas, final RouteStyle style) {
    // Only mode 7 above the minimum zoom draws the two markers: a radius 14 circle with a 12 px
    // white bar, at origin (the last projected point) and at the scratch point (the first point's
    // cached position), both shifted by the screen offset.
    if (mode == 7 && zoomLevel > this.minZoomForLabels) {
      float cx;
      float cy;
      float r = 14;
      float l = 6;
      cx = style.origin.x + this.screenOffset.x;
      cy = style.origin.y + this.screenOffset.y;
      Paint wayFill = waypointFillPaint;
      canvas.drawCircle(cx, cy, r, wayFill);
      float cxD = style.origin.x + this.screenOffset.x;
      float cyD = style.origin.y + this.screenOffset.y;
      Paint wayLine = waypointLinePaint;
      canvas.drawLine(cxD - l, cyD, cxD + l, cyD, wayLine);
      cx = style.scratchPoint.x + this.screenOffset.x;
      cy = style.scratchPoint.y + this.screenOffset.y;
      canvas.drawCircle(cx, cy, r, wayFill);
      cxD = style.scratchPoint.x + this.screenOffset.x;
      cyD = style.scratchPoint.y + this.screenOffset.y;
      canvas.drawLine(cxD - l, cyD, cxD + l, cyD, wayLine);
    }
  }

  public final void drawWaypoints(final Canvas canvas, final Point size) {
    // In mode 0, above the minimum zoom, each location is projected, and the result is stored for
    // onTapEvent before its bitmap is drawn relative to waypointOffset.
    if (this.mode == 0) {
      ArrayList waypoints = this.trackPoints;
      if (waypoints.size() != 0 && this.zoomLevel > this.minZoomForLabels) {
        for (NamedLocation wayPoint : (ArrayList<NamedLocation>) waypoints) {
          wayPoint.point = this.projection.coordsToPoint(wayPoint.latitude, wayPoint.longitude, this.zoomLevel, size, wayPoint.point);
          canvas.drawBitmap(this.waypointBitmap, (float) (wayPoint.point.x - this.waypointOffset.x), (float) (wayPoint.point.y - this.waypointOffset.y), this.routePaint);
        }
      }
    }
  }

  public final void drawLabels(final Canvas canvas, final Point size) {
    // In mode 1, with route markers enabled and above the minimum zoom, each waypoint is projected
    // and drawn with an icon chosen by its name.
    if (this.mode == 1) {
      ArrayList labels1 = this.labels;
      if (labels1.size() != 0 && this.zoomLevel > this.minZoomForLabels && this.showRouteMarkers) {
        for (Waypoint2 labelWayPoint : (ArrayList<Waypoint2>) labels1) {
          // Projection happens before the name check, so even waypoints without an icon get a
          // position that onTapEvent can test.
          labelWayPoint.point = this.projection.coordsToPoint(labelWayPoint.latitude, labelWayPoint.longitude, this.zoomLevel, size, labelWayPoint.point);
          Bitmap img;
          // Names are matched without regard to case; "Gate" and "Barrier" use the same bitmap as
          // "Steps", and any other name is skipped.
          if (labelWayPoint.name.equalsIgnoreCase("Bridge opened")) {
            img = this.bridgeOpenedBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Bridge fixed")) {
            img = this.bridgeFixedBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Lock")) {
            img = this.lockBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Weir")) {
            img = this.weirBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Portage")) {
            img = this.portageBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Ford")) {
            img = this.fordBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Toll road")) {
            img = this.tollRoadBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Cable")) {
            img = this.cableBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Steps")) {
            img = this.stepsBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Gate")) {
            img = this.stepsBitmap;
          } else if (labelWayPoint.name.equalsIgnoreCase("Barrier")) {
            img = this.stepsBitmap;
          } else
            continue;

          canvas.drawBitmap(img, (float) (labelWayPoint.point.x - this.iconOffset.x), (float) (labelWayPoint.point.y - this.iconOffset.y), this.routePaint);
        }
      }
    }
  }

  /**
   * Frees the offscreen bitmap; the next draw creates a new one sized from the view at that time.
   */
  @Override
  public final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (this.offscreenBitmap != null) {
      this.offscreenBitmap.recycle();
      this.offscreenBitmap = null;
      this.offscreenCanvas = null;
    }
  }

  /**
   * setColor on a Paint also replaces its alpha, so the outline's alpha of 30 is applied again
   * after the colour.
   */
  public void setColor(int routeColor) {
    this.routeColor = routeColor;
    this.routePaint.setColor(routeColor);
    Paint p = this.outlinePaint;
    p.setColor(this.routeColor);
    p.setAlpha(30);
    this.colorList.set(0, this.routeColor);
    this.arrowPaint.setColor(this.routeColor);
  }

  /**
   * Once set to true, the flag stays on until reset6, so a later false from the caller is ignored.
   */
  public void setDateLineCrossing(boolean crossing) {
    if (this.dateLineCrossing)
      return;
    this.dateLineCrossing = crossing;
  }
}
