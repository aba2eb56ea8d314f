/*
 * Draws the current route from RouteManager as a chain of point markers joined by lines, and runs
 * a button panel showing the route length and an estimated travel time. The constructor inflates
 * the panel, wires its buttons, attaches it to the container and fills the labels. On each draw,
 * drawOverlay loads the route into the buffer once, projects only the points not yet projected,
 * and shifts the cached screen points so they follow the map. release recomputes the labels;
 * getPrefs reloads the distance unit and then calls release; reset5 clears the shared anchor flag
 * that the constructor sets and stops the timer.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.files.FileUtils;
import app.track.RouteManager;
import app.track.TrackPoint;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GeoPoint2;
import map.projection.MapProjection;
import util.StringUtils;

public final class RouteOverlay2 extends OverlayBase {
	/**
	 * Projection density seen on the last draw; a change clears the cached screen points.
	 */
	public double zoom;

	public final Paint haloPaint;
	public final Paint selectedPaint;
	public final Paint linePaint;
	/**
	 * Marker radius in pixels, set to 6 dp in the constructor; plain points use a third of it.
	 */
	public int radius;
	public final Paint ringPaint;
	public Bitmap bitmap;
	public final Paint redPaint;
	/**
	 * Triangle with its tip on the positive y axis, copied, moved and rotated for the direction
	 * arrow.
	 */
	public final Path arrowPath;

	/**
	 * Screen position of the previous marker, the start of the next connecting line.
	 */
	public final Point lastPoint;
	/**
	 * Current screen position of the route's first point, passed back to the projection as the
	 * point to reuse.
	 */
	public Point firstScreen;
	/**
	 * Shift applied this frame to every cached screen point.
	 */
	public Point offset;
	public final Point selectedScreen;

	public MapProjection projection;

	/**
	 * points holds the route as GeoPoint2, geoPoints is read as TrackPoint for labels, and
	 * screenPoints caches their projections in the same order.
	 */
	public final RouteBuffer buffer;
	public GeoPoint2 firstPoint;

	public int pointCount;

	public final View panel;
	public final MapFragmentBase mapFragment;
	public final MapFragmentBase mapController;

	public final TextView distanceLabel;
	public final TextView timeLabel;
	/**
	 * Index drawn with the selected paint; -1 until the route is loaded.
	 */
	public int selectedIndex;

	/**
	 * Number of buffer points already projected; drawing projects only from here on, and clearing
	 * the cache resets it to 0.
	 */
	public int drawIndex;

	public final TextView unitLabel;

	public Timer timer;
	/**
	 * Tile zoom seen on the last draw; a change clears the cached screen points, the same as a
	 * density change.
	 */
	public int state;

	/**
	 * When true, release centers the map on the selected point and touches leave the map mode
	 * unchanged.
	 */
	public boolean followMode;

	public RouteOverlay2(Activity activity, MapFragmentBase mapFragment, ViewGroup container) {
		super(activity);
		
		this.buffer = new RouteBuffer(3);

		this.radius = 6;
		new Path();
		new Rect();
		this.selectedIndex = -1;
		this.lastPoint = new Point();
		this.state = 0;
		new Point();
		this.selectedScreen = new Point();
		this.mapFragment = mapFragment;

		this.redPaint = new Paint();
		this.redPaint.setColor(Color.RED);
		this.redPaint.setAntiAlias(true);

		this.linePaint = StringUtils.copyPaint(this.redPaint, Paint.Style.STROKE, 2.0f);
		this.linePaint.setColor(Color.RED);
		this.linePaint.setAntiAlias(true);

		this.selectedPaint = StringUtils.copyPaint(this.linePaint, Paint.Style.FILL_AND_STROKE, 5.0f);
		this.selectedPaint.setColor(Color.MAGENTA);
		this.selectedPaint.setAntiAlias(true);
		this.selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.selectedPaint.setStrokeWidth(3.0f);

		// These paints are set up but never used for drawing.
		Paint dashPaint = new Paint();
		dashPaint.setColor(Color.RED);
		dashPaint.setAntiAlias(true);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(2.0f);
		dashPaint.setPathEffect(new DashPathEffect(new float[]{5.0f, 5.0f, 5.0f, 5.0f}, 2.0f));

		Paint shadowPaint = new Paint();
		shadowPaint.setColor(1157562368);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		shadowPaint.setStrokeWidth(12.0f);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(128);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(10.0f);
		paint.setPathEffect(new CornerPathEffect(10.0f));
		paint.setColor(Color.BLACK);

		this.haloPaint = new Paint();
		this.haloPaint.setAntiAlias(true);
		this.haloPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.haloPaint.setStrokeWidth(2.0f);
		this.haloPaint.setColor(-1426063361);

		this.ringPaint = new Paint();
		this.ringPaint.setColor(Color.BLACK);
		this.ringPaint.setStyle(Paint.Style.STROKE);
		this.ringPaint.setStrokeWidth(3.0f);

		this.arrowPath = new Path();
		this.arrowPath.moveTo(0.0f, 16.0f);
		this.arrowPath.lineTo(-8.0f, -8.0f);
		this.arrowPath.lineTo(8.0f, -8.0f);
		this.arrowPath.close();

		// Converts 6 dp to pixels using the system density; for example, density 2 gives 12.
		this.radius = (int)(6 * Resources.getSystem().getDisplayMetrics().density);

		this.mapController = AFTrack.mapFragment;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.panel = inflater.inflate(R.layout.add_showroute_buttons, null);
		this.panel.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		((ImageView) this.panel.findViewById(R.id.closelineal)).setOnClickListener(new RouteSimulationClickListener(this, mapFragment, 0));
		this.followMode = false;
		// The play button is passed to its listener, which can then change the button itself.
		final ImageView play = (ImageView) this.panel.findViewById(R.id.playRoute);
		play.setOnClickListener(new SimulationToggleListener(this, activity, mapFragment, play));
		((ImageView) this.panel.findViewById(R.id.reversRoute)).setOnClickListener(new ExportClickListener(this, 0));
		((ImageView) this.panel.findViewById(R.id.shareRoute)).setOnClickListener(new ExportClickListener(this, 1));
		((ImageView) this.panel.findViewById(R.id.editRoute)).setOnClickListener(new RouteSimulationClickListener(this, mapFragment, 1));
		this.distanceLabel = (TextView) this.panel.findViewById(R.id.add_rte_dist);
		this.unitLabel = (TextView) this.panel.findViewById(R.id.add_rte_dist_label);
		this.timeLabel = (TextView) this.panel.findViewById(R.id.add_rte_time);
		// The labels are found before getPrefs runs, because getPrefs and release write to them;
		// with the buffer still empty, release returns early here.
		container.addView(this.panel, layoutParams);
		this.panel.setVisibility(View.VISIBLE);
		getPrefs();
		this.timeLabel.setVisibility(View.VISIBLE);
		RouteManager.updateTarget(0);
		// Set here and cleared in reset5; while it is true, drawOverlay marks the nearest route
		// point even when the map is not following the position.
		AFTrack.anchorSet = true;
	}

	/**
	 * Ends the overlay's shared state: the anchor flag is cleared and a scheduled timer is
	 * cancelled and purged.
	 */
	@Override
	public final void reset5() {
		AFTrack.anchorSet = false;
		if(this.timer != null){
			this.timer.cancel();
			this.timer.purge();
		}
	}

	/**
	 * Always returns false, so the map still gets the touch; when a route is drawn and follow mode
	 * is off, it first switches the map mode and center type.
	 */
	@Override
	public final boolean handleTouch(MotionEvent paramMotionEvent) {
		float x = paramMotionEvent.getX();
		float y = paramMotionEvent.getY();
		if (this.buffer.screenPoints.size() == 0) {
			return false;
		}
		if(this.followMode) return false;
		MapFragmentBase.setMapMode(10);
		this.mapFragment.setCenterType(7);
		return false;
	}

	/**
	 * The unit label comes from the distance-format array at the index held in distanceUnit, and
	 * release then reformats the distance for that unit.
	 */
	@Override
	public void getPrefs() {
		FileUtils.loadPreferences(AFTrack.getAppContext());
		String unitLabelString = AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit];
		this.unitLabel.setText(unitLabelString);
		release();
	}

	/**
	 * Called on every draw; it keeps the projected points in step with the map, then draws the
	 * markers, lines, arrow and the nearest-point badge.
	 */
	@Override
	public final void drawOverlay(Canvas canvas, View mapView) {
		// Projected points are rebuilt whenever the projection, zoom or density changes.
		if(this.projection != this.mapController.getProjection()){
			this.drawIndex = 0;
			this.buffer.screenPoints.clear();
			this.projection = this.mapController.getProjection();
		}
		// Any change in tile zoom or density makes every cached screen position stale, so all
		// points are projected again below.
		if((this.buffer != null) && ((this.state != this.mapController.getTileZoom()) || (this.zoom != this.projection.getDensity()))){
			this.drawIndex = 0;
			this.buffer.screenPoints.clear();
			int distX = this.mapController.getProjection().getMapWidth() / 2;
			int distY = this.mapController.getProjection().getMapHeight() / 2;
			int mapCenterX = mapView.getWidth() / 2;
			int mapCenterY = mapView.getHeight() / 2;
		}
		this.state = this.mapController.getTileZoom();
		this.zoom = this.projection.getDensity();

		Point viewSize = this.mapController.getScreenSize();
		// An empty buffer means the route has not been loaded; it is filled once from the current
		// route, and the method returns early when there is no route or no points.
		if(this.buffer.points.size() == 0){
			int distX = this.mapController.getProjection().getMapWidth() / 2;
			int distY = this.mapController.getProjection().getMapHeight() / 2;
			int mapCenterX = mapView.getWidth() / 2;
			int mapCenterY = mapView.getHeight() / 2;
			if(RouteManager.getCurrentRoute() == null) return;
			for (TrackPoint tp : (CopyOnWriteArrayList<TrackPoint>) RouteManager.getCurrentRoute().points) {
				this.buffer.addTrackPoint(tp);
			}
			if(this.buffer.points.size() == 0) return;
			GeoPoint2 firstGeo = (GeoPoint2) this.buffer.points.get(0);
			this.selectedIndex = 0;
			release();
		}
		// Only points from drawIndex on are projected, so a point added later costs one projection
		// instead of a full rebuild.
		for (int index = this.drawIndex; index < this.buffer.points.size(); ++index) {
			GeoPoint2 geoPoint = (GeoPoint2) this.buffer.points.get(index);
			GeoPoint geo = new GeoPoint(geoPoint.latE6, geoPoint.lonE6);
			int zoom = this.state;
			Point viewSize2 = viewSize;
			Point result = this.projection.geoToPointInto(geo, zoom, viewSize2, null);
			// The first projected point is also the anchor, so the anchor and the first cached
			// point are one object.
			if(this.drawIndex == 0) this.buffer.anchor = result;

			this.buffer.screenPoints.add(result);
			++this.drawIndex;
		}

		this.pointCount = this.buffer.points.size();
		this.firstPoint = (GeoPoint2) this.buffer.points.get(0);
		GeoPoint geo2 = new GeoPoint(this.firstPoint.latE6, this.firstPoint.lonE6);
		int zoom2 = this.state;
		Point viewSize3 = viewSize;
		// Projecting the first point every frame gives its current screen position; the difference
		// from the anchor is the map's movement since the cache was built.
		Point result2 = this.projection.geoToPointInto(geo2, zoom2, viewSize3, this.firstScreen);
		this.firstScreen = result2;

		// The points are shifted in place, and the anchor is the first of them, so the anchor ends
		// each frame at the first point's position. The next offset is therefore only the movement
		// since the last frame.
		this.offset = new Point(this.firstScreen.x - this.buffer.anchor.x, this.firstScreen.y - this.buffer.anchor.y);
		int nskip = this.buffer.screenPoints.size();
		for (int index2 = 0; index2 < nskip; ++index2) {
			Point point4 = (Point)this.buffer.screenPoints.get(index2);
			point4.offset(this.offset.x, this.offset.y);
			// Integer arithmetic: radius 10 gives a selected circle of 10 / 3 * 3 = 9 pixels and
			// plain points of 3 pixels, while labelled points use the full radius.
			if(index2 == this.selectedIndex){
				canvas.drawCircle(point4.x, point4.y, (float)(this.radius / 3 * 3), this.selectedPaint);
			} else if(((TrackPoint)this.buffer.geoPoints.get(index2)).label != null){
				canvas.drawCircle(point4.x, point4.y, (float)this.radius, this.linePaint);
			} else {
				canvas.drawCircle(point4.x, point4.y, (float)(this.radius / 3), this.linePaint);
			}
			// Each point after the first is joined to the previous one, whose position lastPoint
			// keeps from the last pass.
			if (index2 > 0) {
				canvas.drawLine((float)this.lastPoint.x, (float)this.lastPoint.y, (float)point4.x, (float)point4.y, this.linePaint);
				if(index2 == 1){
					// Direction arrow on the first segment, three quarters of the way along.
					Point mid0 = new Point((point4.x + this.lastPoint.x) / 2, (point4.y + this.lastPoint.y) / 2);
					Point mid1 = new Point((point4.x + mid0.x) / 2, (point4.y + mid0.y) / 2);
					// The arrow's tip starts pointing along +y, at 90 degrees, so rotating by the
					// segment angle minus 90 turns it along the segment. A segment heading right
					// (0 degrees) rotates by -90, moving the tip from (0,16) to (16,0).
					double angle = -90.0 + Math.toDegrees(Math.atan2(point4.y - this.lastPoint.y, point4.x - this.lastPoint.x));
					Path arrowPathCopy = new Path(this.arrowPath);
					arrowPathCopy.offset(mid1.x, mid1.y);
					canvas.save();
					canvas.rotate((float)angle, mid1.x, mid1.y);
					canvas.drawPath(arrowPathCopy, this.linePaint);
					canvas.restore();
				}
			}
			this.lastPoint.set(point4.x, point4.y);
		}

		// The badge is drawn only when a nearest point is known and the map follows the position
		// or the anchor flag is set.
		if((RouteManager.nearestIndex != -1) && (AFTrack.followPosition || AFTrack.anchorSet)){
			app.overlay.RouteOverlay routeSegment = RouteManager.findSegmentByIndex(RouteManager.nearestIndex);
			if(routeSegment == null) return;
			// The segment's path data is read under its own lock.
			synchronized (routeSegment) {
			int[] pathPoints = routeSegment.pathPoints;
			// The first entry selects the icon resource for the badge.
			int pathSize = pathPoints[0];
			int resolution = pathPoints[1];
			// Decodes the icon on each draw.
			this.bitmap = BitmapFactory.decodeResource(AFTrack.getAppContext().getResources(), FileUtils.getIconResource(pathSize, true));
			int index2 = RouteManager.nearestIndex;
			selectedScreen.set(((Point)(this.buffer.screenPoints.get(index2))).x, ((Point)(this.buffer.screenPoints.get(index2))).y);
			Point point = selectedScreen;
			// Halo and ring share the center (x+64, y-48) with radius 64; the icon rectangle below
			// spans x+16 to x+112 and y-96 to y, a 96-pixel square around that same center.
			canvas.drawCircle(point.x + 48 + 16, point.y - 48, 64.0f, haloPaint);
			canvas.drawCircle(point.x + 48 + 16, point.y - 48, 64.0f, ringPaint);
			Rect rect = new Rect(selectedScreen.x + 16, selectedScreen.y - 96, selectedScreen.x + 96 + 16, selectedScreen.y);
			canvas.drawBitmap(bitmap, null, rect, redPaint);
			}
		}
	}

	/**
	 * The overlay draws itself through drawOverlay, passing itself as the map view for its size.
	 */
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawOverlay(canvas, this);
	}

	/**
	 * Ignores the mode value and only shows the distance and unit labels.
	 */
	@Override
	public void setMode(int mode) {
		this.distanceLabel.setVisibility(View.VISIBLE);
		this.unitLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public void setVisibility(int visibility) {
		this.panel.setVisibility(visibility);
	}

	// Shows the route length and the travel time at the current speed.
	@Override
	public final void release() {
		// Without labels or with fewer than two points there is no length to show, so the labels
		// are left unchanged.
		if (this.distanceLabel == null) {
			return;
		}
		if ((this.buffer == null) || (this.buffer.points.size() <= 1))
			return;
		double speed = AFTrack.getGpsTracker().speed;
		// The selected index follows RouteManager's current point, which also decides where follow
		// mode centers the map.
		this.selectedIndex = RouteManager.currentPointIndex;
		GeoPoint2 geoPoint = (GeoPoint2) this.buffer.points.get(this.selectedIndex);
		int latE6 = geoPoint.latE6;
		int lonE6 = geoPoint.lonE6;
		if (this.followMode) {
	        this.mapFragment.setCenterE6(latE6, lonE6);

	        MapView mapView = MapFragmentBase.mapView;
	        if (mapView != null) mapView.invalidate();
		}
		// Sums the distance between each pair of neighbouring points, moving currentOrigin forward
		// one point each step; three points give two distances.
		int i = 1;
		double totalDistance = 0.0D;
		GeoPoint currentOrigin = new GeoPoint((GeoPoint2) this.buffer.points.get(0));
		while (i < this.buffer.points.size()) {
			double distance = currentOrigin.distanceTo(new GeoPoint((GeoPoint2) this.buffer.points.get(i)));
			totalDistance = totalDistance + distance;
			currentOrigin.setFromTrackPoint((GeoPoint2)this.buffer.points.get(i));
			i += 1;
		}
		// The sum is divided by 1000 to give the kilometre value used for the label and the time
		// estimate.
		double distanceKm = totalDistance / 1000.0D;
		String distanceText = GeoFormat.formatDistance(distanceKm, MapFragmentBase.distanceUnit);
		this.distanceLabel.setText(distanceText);
		double speedKmh = GeoFormat.knotsToKmh(speed);
		if (speedKmh <= 0) {
			this.timeLabel.setText("");
			return;
		}
		// The speed is converted to km/h first, so km divided by km/h gives hours. Example: 12 km
		// at 24 km/h is 0.5 h, or 1,800,000 ms. Zero speed is handled above, since the quotient
		// would be infinite.
		long durationMs = (long) (distanceKm / speedKmh * 3600.0 * 1000.0);
		// The duration is read as a UTC time after the epoch, so the hour-of-day and the day of
		// month minus one give hours and whole days. For example, 90,000,000 ms gives day 2 at
		// hour 1, so hours becomes 1 + 24 = 25 and the label reads 25:00.
		Calendar durationCalendar = new GregorianCalendar();
		durationCalendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
		durationCalendar.setTimeInMillis(durationMs);
		int hours = durationCalendar.get(Calendar.HOUR_OF_DAY);
		int days = durationCalendar.get(Calendar.DATE) - 1;
		int mins = durationCalendar.get(Calendar.MINUTE);
		int part = 1000 * 60 * 60 * 24;
		// Whole days are added only when the duration is longer than one day.
		if(durationMs > part) hours += days * 24;
		String timeFormatted = String.format("%d:%02d", hours, mins);
		this.timeLabel.setText(timeFormatted);
	}
}
