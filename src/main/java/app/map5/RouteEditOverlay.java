/*
 * Lets the user edit a route on the map. The route's geo points live in a RouteBuffer, and their
 * projected screen positions are cached alongside them. drawOverlay draws the points, the segments
 * between them and a direction arrow. handleTouch lets the user select, drag or extend points,
 * writing each change to both the screen cache and the geo list. drawOverlay projects new points
 * into the cache lazily and rebuilds the cache whenever the projection, tile zoom or density
 * changes. release refreshes the route length shown in the button bar, which the constructor
 * inflates and wires.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GeoPoint2;
import app.track.RouteManager;
import app.track.TrackPoint;
import map.projection.MapProjection;
import app.files.FileUtils;

public final class RouteEditOverlay extends OverlayBase {

	/**
	 * Geo points of the route being edited, plus their cached screen positions and the anchor used
	 * to track panning.
	 */
	public final RouteBuffer session = new RouteBuffer(1);
	/**
	 * Touch and draw radius in dp, converted to pixels in the constructor. Selected endpoints use
	 * twice this radius as the zone for extending the route.
	 */
	public int pointRadius = 30;
	private final Path mPath = new Path();
	private final Rect bounds = new Rect();
	public boolean isDragMode = false;
	/**
	 * Index into both session.points and session.screenPoints; -1 means nothing is selected yet.
	 */
	public int selectedIndex = -1;
	/**
	 * Scratch point holding the previously drawn screen point, so drawOverlay can connect
	 * consecutive points with segments.
	 */
	public final Point previousPoint = new Point();
	/**
	 * Tile zoom seen at the last draw; a change forces the screen cache to be rebuilt.
	 */
	public int previousMapMode = 0;
	/**
	 * When true, the selected point is pinned to the map center and moves as the map is panned,
	 * instead of being dragged by touch.
	 */
	public boolean followLocation = false;

	/**
	 * Number of route points already projected into session.screenPoints; drawOverlay projects
	 * only the points from this index on.
	 */
	public int cursor;
	/**
	 * origin2x/origin2y hold half the map size and origin2w/origin2h half the view size;
	 * toViewPointI uses them to map view pixels back to map pixels.
	 */
	public int origin2x;
	public int origin2y;
	public int origin2w;
	public int origin2h;
	public MapProjection projection;
	public Point firstPointMapPx;
	public Point offset;
	public double zoom;

	public final Paint selectedPt;
	public final Paint pointPaint;
	public final Paint selectionPaint;
	public final Path arrowStr;

	public final MapFragmentBase mapFragment;

	public final View addEditRouteButtons;
	public final ImageView movePntBtn;
	public final TextView addWaypDistLabel;
	public final TextView addAreaDistLabel;

	// converts a point on the zoomed view back to unscaled map coordinates
	public final Point toViewPointI(Point pt) {
		Point result = new Point();

		// The view center maps to the map center, scaled by zoom. For example, origin2x=1000,
		// origin2w=500, zoom=2 and pt.x=300 give 1000 - 250 + 150 = 900.
		double vx = origin2x - origin2w / zoom + pt.x / zoom;
		result.x = (int) vx;
		double vy = origin2y - origin2h / zoom + pt.y / zoom;
		result.y = (int) vy;

		return result;
	}

	public RouteEditOverlay(Activity context, final MapFragmentBase fragment, ViewGroup mapHolder) {
		super(context);

		selectedPt = new Paint();
		selectedPt.setColor(0xffff0000);
		selectedPt.setAntiAlias(true);
		pointPaint = new Paint(selectedPt);
		pointPaint.setStyle(Style.STROKE);
		pointPaint.setStrokeWidth(2);
		pointPaint.setColor(0xffff0000);
		pointPaint.setAntiAlias(true);
		pointPaint.setStyle(Style.FILL_AND_STROKE);
		pointPaint.setStrokeWidth(3);
		Paint savedLine = new Paint();
		savedLine.setColor(0xffff0000);
		savedLine.setAntiAlias(true);
		savedLine.setStyle(Style.STROKE);
		savedLine.setStrokeWidth(2);
		savedLine.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 2));

		selectionPaint = new Paint();
		selectionPaint.setColor(0x44ff0000);
		selectionPaint.setAntiAlias(true);
		selectionPaint.setStyle(Style.FILL_AND_STROKE);
		selectionPaint.setStrokeWidth(12);

		arrowStr = new Path();
		arrowStr.moveTo(0, 16);
		arrowStr.lineTo(-8, -8);
		arrowStr.lineTo(8, -8);
		arrowStr.close();

		// Converts dp to pixels, so a radius of 30 at density 2 becomes 60.
		pointRadius = (int) (pointRadius * Resources.getSystem().getDisplayMetrics().density);
		mapFragment = AFTrack.mapFragment;
		addEditRouteButtons = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.add_editroute_buttons, null);
		addEditRouteButtons.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		((ImageView) addEditRouteButtons.findViewById(R.id.addPnt)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Recomputes the distance label and redraws the map.
				release();
				if (MapFragmentBase.mapView != null)
					MapFragmentBase.mapView.invalidate();
			}
		});
		((ImageView) addEditRouteButtons.findViewById(R.id.savelinealwpt)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// Saves only when a route name was set. Either way the edit session ends and the
				// button bar is hidden.
				if (mapFragment.initRouteName != null) {
					mapFragment.saveAddedPoint(mapFragment.initRouteName);
				}
				mapFragment.clearOverlayTouchListener();
				mapFragment.initRouteName = null;
				RouteEditOverlay.this.setVisibility(View.INVISIBLE);
			}
		});
		((ImageView) addEditRouteButtons.findViewById(R.id.closelineal)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Ends editing without saving and removes the bar from layout with GONE.
				fragment.clearOverlayTouchListener();
				fragment.initRouteName = null;
				RouteEditOverlay.this.setVisibility(View.GONE);
			}

		});
		((ImageView) addEditRouteButtons.findViewById(R.id.removePnt)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Deletes only while more than two points remain, so the route never drops below
				// two points through this button.
				if (fragment.getCurrEditRoute() != null
						&& fragment.getCurrEditRoute().session.points.size() > 2) {
					fragment.getCurrEditRoute().deleteSelectedPoint();
				}
			}

		});

		movePntBtn = (ImageView) addEditRouteButtons.findViewById(R.id.movePnt);
		movePntBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				followLocation = !followLocation;
				if (MapFragmentBase.mapView != null)
					MapFragmentBase.mapView.invalidate();
			}

		});

		addWaypDistLabel = (TextView) addEditRouteButtons.findViewById(R.id.add_wpt_dist);
		addAreaDistLabel = (TextView) addEditRouteButtons.findViewById(R.id.add_area_dist_label);

		mapHolder.addView(addEditRouteButtons, layoutParams);
		addEditRouteButtons.setVisibility(View.VISIBLE);
		getPrefs();
	}

	@Override
	public final void drawOverlay(Canvas canvas, View mMapView) {

		// check for map change
		if (projection != MapFragmentBase.getProjection()) {
			// A new projection object invalidates every cached screen position, so the cache is
			// reprojected from the first point.
			cursor = 0;
			session.screenPoints.clear();
			projection = MapFragmentBase.getProjection();
		}

		if (session != null) {
			// A change of tile zoom or density also invalidates the cache, and the center origins
			// are recomputed for the new scale.
			if (previousMapMode != MapFragmentBase.getTileZoom() || zoom != projection.getDensity()) {

				cursor = 0;
				session.screenPoints.clear();
				origin2x = MapFragmentBase.getProjection().getMapWidth() / 2;
				origin2y = MapFragmentBase.getProjection().getMapHeight() / 2;
				origin2w = mMapView.getWidth() / 2;
				origin2h = mMapView.getHeight() / 2;
			}
		}

		previousMapMode = MapFragmentBase.getTileZoom();
		zoom = projection.getDensity();

		Point screenSize = mapFragment.getScreenSize();

		int j = session.points.size();
		ArrayList<GeoPoint2> points = session.points;

		// check for incoming route points
		if (j == 0 && RouteManager.getCurrentRoute() != null) {

			origin2x = MapFragmentBase.getProjection().getMapWidth() / 2;
			origin2y = MapFragmentBase.getProjection().getMapHeight() / 2;
			origin2w = mMapView.getWidth() / 2;
			origin2h = mMapView.getHeight() / 2;

			if (RouteManager.getCurrentRoute() == null) { return; }
			for (TrackPoint trackPoint : (CopyOnWriteArrayList<TrackPoint>) RouteManager.getCurrentRoute().points) {
				session.addTrackPoint(trackPoint);
			}

			if (points.size() > 0) {
				GeoPoint2 p0 = points.get(0);

				selectedIndex = 0;
				release();
			}
		}
		ArrayList<Point> screenPoints;
		for (int i = cursor; i < points.size(); i++) {

			GeoPoint2 pt = points.get(i);
			Point value = projection.geoToPointInto(new GeoPoint(pt.latE6, pt.lonE6),
					previousMapMode, screenSize, null);

			// The first projected point becomes the anchor. It is the same Point object stored in
			// screenPoints, so later shifts of that entry also move the anchor.
			if (cursor == 0) {

				session.anchor = value;
			}

			session.screenPoints.add(value);
			cursor++;
		}
		screenPoints = session.screenPoints;

		if (points.size() == 0) { return; }
		{
			GeoPoint2 p0 = points.get(0);
			// Reprojects the first point to find where it lies now. The offset is how far it moved
			// since the anchor was last set, i.e. the pan applied to every cached point below.
			firstPointMapPx = projection.geoToPointInto(new GeoPoint(p0.latE6,
					p0.lonE6), previousMapMode, screenSize, firstPointMapPx);
			offset = new Point(firstPointMapPx.x - session.anchor.x,
					firstPointMapPx.y - session.anchor.y);
		}

		Point pan = mapFragment.getMapCenterPoint();

		for (int i = 0; i < screenPoints.size(); i++) {
			Point pt = screenPoints.get(i);
			// Shifting the cached points in place also shifts the anchor (entry 0), so the next
			// frame's offset measures only the new movement.
			pt.offset(offset.x, offset.y);

			if (i == selectedIndex) {

				// In follow mode, the selected point is drawn as a crosshair circle at the map
				// center, and its cached position is set there.
				if (followLocation) {
					pt.set(pan.x, pan.y);
					canvas.drawCircle(pan.x, pan.y, pointRadius, selectedPt);
					canvas.drawLine(pan.x - 4, pan.y, pan.x + 4, pan.y,
							selectedPt);
					canvas.drawLine(pan.x, pan.y - 4, pan.x, pan.y + 4,
							selectedPt);
				} else {
					canvas.drawCircle(pt.x, pt.y, pointRadius / 3, pointPaint);

					canvas.drawCircle(pt.x, pt.y,
							pointRadius / 3 * 2, selectionPaint);

					// Only an endpoint gets the full-radius ring, which marks the zone where a tap
					// extends the route.
					if (selectedIndex == 0
							|| selectedIndex == screenPoints
							.size() - 1) {

						canvas.drawCircle(pt.x, pt.y, pointRadius, selectedPt);
					}
				}

			} else {
				canvas.drawCircle(pt.x, pt.y, pointRadius / 3, pointPaint);
			}
			Point q = previousPoint;

			if (i > 0) {
				canvas.drawLine(q.x, q.y, pt.x, pt.y, pointPaint);

				// direction arrow on the first segment
				if (i == 1) {

					double x1 = pt.x;
					double y1 = pt.y;
					double x2 = q.x;
					double y2 = q.y;
					double angle = Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
					double angle2 = angle - 90;

					Point middle = new Point((pt.x + q.x) / 2, (pt.y + q.y) / 2);

					// Moves the arrow from the midpoint to three quarters of the way toward pt. In
					// the example above, (50,0) becomes (75,0).
					middle.set((pt.x + middle.x) / 2, (pt.y + middle.y) / 2);

					{
						Path mPath0 = new Path(arrowStr);

						mPath0.offset(middle.x, middle.y);
						canvas.save();

						canvas.rotate((float) angle2, middle.x, middle.y);

						canvas.drawPath(mPath0, pointPaint);
						canvas.restore();
					}

				}
			}
			q.set(pt.x, pt.y);
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawOverlay(canvas, this);
	}

	@Override
	public final boolean handleTouch(MotionEvent event) {

		int X = (int) event.getX();
		int Y = (int) event.getY();

		// No touch handling happens until drawOverlay has filled the screen cache.
		if (session.screenPoints.size() == 0)
			return false;

		if (followLocation) {
			ArrayList<Point> pointsInPanned = session.screenPoints;
			// In follow mode, each move or up event puts the selected point at the geo position of
			// the map center origin. The method returns false so the map keeps receiving the
			// gesture.
			if (selectedIndex >= 0 && selectedIndex < pointsInPanned.size()) {
				// Action 1 is ACTION_UP and action 2 is ACTION_MOVE. The selected point is moved to
				// the geo position at the map origin.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == 1
						|| (event.getAction() & MotionEvent.ACTION_MASK) == 2) {

					Point centerMPlocation = mapFragment.getScreenSize();
					GeoPoint geo = projection.screenToGeo(origin2x, origin2y);
					session.movePoint(selectedIndex, geo);

					Point currentLoc = projection.geoToPointInto(geo, previousMapMode,
							centerMPlocation, null);

					int oldX = pointsInPanned.get(0).x;
					int oldY = pointsInPanned.get(0).y;
					pointsInPanned.get(selectedIndex).set(currentLoc.x, currentLoc.y);
					// Moving the first point must also reset the anchor, or the next frame would
					// shift all points by a false offset.
					if (selectedIndex == 0)
						session.anchor = pointsInPanned.get(0);
				}
			}
			return false;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {

				// A touch inside the selected point's radius starts a drag of that point.
				if (isWithinRadius(X, Y, session.screenPoints
						.get(selectedIndex).x, session.screenPoints
						.get(selectedIndex).y, pointRadius)) {

					isDragMode = true;
					return true;
				} else if ((selectedIndex == 0 || selectedIndex == session.screenPoints
						.size() - 1) && isWithinRadius(X, Y,
						session.screenPoints.get(selectedIndex).x,
						session.screenPoints.get(selectedIndex).y,
						pointRadius * 2)) {

					// tap next to the first or last point extends the route
					if (selectedIndex == 0) {
						// Prepending keeps selectedIndex at 0, which now refers to the new point.
						// The anchor is reset to that point because offsets are measured from the
						// first point.
						session.screenPoints.add(0, new Point(X, Y));
						session.anchor = session.screenPoints.get(selectedIndex);
					} else if (selectedIndex == session.screenPoints.size() - 1) {
						session.screenPoints.add(new Point(X, Y));
						selectedIndex = session.screenPoints.size() - 1;
					}
					// The new point is already cached, so advancing cursor stops drawOverlay from
					// projecting it a second time.
					cursor++;

					// Screen pixels are converted to map pixels before asking the projection for a
					// geo position.
					Point viewPoint = toViewPointI(session.screenPoints.get(selectedIndex));
					GeoPoint geo = MapFragmentBase.getProjection().screenToGeo(
							viewPoint.x,
							viewPoint.y);
					if (selectedIndex == 0) {
						session.addPoint(0, geo);
					} else {
						session.appendPoint(geo);
					}

					if (MapFragmentBase.mapView != null)
						MapFragmentBase.mapView.invalidate();
					isDragMode = true;
					return true;

				} else {
					// Otherwise the point nearest the touch is found by squared distance, and it
					// is selected only if the touch lies within pointRadius of it.
					int index = -1;
					double smallest = 999999;
					for (int i = 0; i < session.screenPoints.size(); i++) {
						if (Math.pow(session.screenPoints.get(i).x - X, 2)
								+ Math.pow(session.screenPoints.get(i).y - Y, 2) < smallest) {
							smallest = Math.pow(
									session.screenPoints.get(i).x - X, 2)
									+ Math.pow(
									session.screenPoints.get(i).y - Y, 2);
							index = i;
						}
					}
					if (index != -1) {
						if (isWithinRadius(X, Y, session.screenPoints.get(index).x,
								session.screenPoints.get(index).y, pointRadius)) {
							selectedIndex = index;
							isDragMode = true;

							if (MapFragmentBase.mapView != null)
								MapFragmentBase.mapView.invalidate();
							return true;
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:

				// While dragging, the cached screen point follows the finger and the geo point is
				// recomputed from it.
				if (isDragMode) {
					session.screenPoints.get(selectedIndex).set(X, Y);

					Point screenClickPt = toViewPointI(session.screenPoints
							.get(selectedIndex));

					projection.setOffset(0, 0);

					GeoPoint geo = projection.screenToGeo(screenClickPt.x,
							screenClickPt.y);
					session.movePoint(selectedIndex, geo);

					// For the first point, the cache entry is replaced by a fresh projection and
					// the anchor is reset, for the same reason as in follow mode.
					if (selectedIndex == 0) {
						Point centerMPlocation = mapFragment.getScreenSize();
						Point currentLoc = projection.geoToPointInto(geo, previousMapMode,
								centerMPlocation, null);

						session.screenPoints.get(0).set(currentLoc.x, currentLoc.y);
						session.anchor = session.screenPoints
								.get(0);
					}

					MapView view = MapFragmentBase.mapView;
					if (view != null)
						view.invalidate();

					// Updates the length label during the drag.
					release();
					return true;
				}
				return false;

			case MotionEvent.ACTION_UP:

				// Ends the drag and leaves the points where they were last moved.
				if (isDragMode) {
					isDragMode = false;
					projection.setOffset(0, 0);
					release();
					return true;
				}
		}
		return false;
	}

	@Override
	public final void release() {
		if (addWaypDistLabel == null)
			return;
		// Sums the distances between consecutive points and divides the sum by 1000 before
		// formatting, so a sum of 1500 is passed as 1.5. With fewer than two points the label is
		// left unchanged.
		if (session != null && session.points.size() > 1) {
			double totalLen = 0;
			GeoPoint p1 = new GeoPoint((GeoPoint2) session.points.get(0));
			for (int k = 1; k < session.points.size(); k++) {

				totalLen += p1.distanceTo(new GeoPoint((GeoPoint2) session.points.get(k)));
				p1.setFromTrackPoint((GeoPoint2) session.points.get(k));
			}

			String length = GeoFormat.formatDistance(
					totalLen / 1000, MapFragmentBase.distanceUnit);
			addWaypDistLabel.setText(length);
		}
	}

	/**
	 * Removes the selected point from the route; the selection moves to the point that took its
	 * place, or to the new last point.
	 */
	public final void deleteSelectedPoint() {
		// An out-of-range selection, including -1, does nothing.
		if (selectedIndex < 0 || selectedIndex >= session.points.size()) {
			return;
		}
		session.removePoint(selectedIndex);
		// If the removed point was the last one, the selection moves to the new last point. For
		// example, with 4 points and index 3 selected, the selection becomes 2.
		if (selectedIndex >= session.points.size()) {
			selectedIndex = session.points.size() - 1;
		}
		if (MapFragmentBase.mapView != null)
			MapFragmentBase.mapView.invalidate();
	}

	public final boolean isWithinRadius(float touchX, float touchY,
								   float targetX, float targetY, float radius) {
		// Compares squared distances, and the comparison is strict. A touch at (3,4) with target
		// (0,0) and radius 5 gives 25 < 25, which is false.
		return Math.pow((touchX - targetX), 2) + Math.pow((touchY - targetY), 2) < Math
				.pow(radius, 2);
	}

	@Override
	public void setVisibility(int visibility) {
		// Applies only to the button bar; the overlay view itself is not hidden, because super is
		// not called.
		addEditRouteButtons.setVisibility(visibility);
	}

	@Override
	public void getPrefs() {

		FileUtils.loadPrefs(AFTrack.getAppContext());

		String[] distUnitArray = AFTrack.getAppContext()
				.getResources().getStringArray(
						R.array.entryvalues_list_distformat);
		// MapFragmentBase.distanceUnit is used as an index into the unit value array, so it must
		// be in that array's range.
		String selectedUnit = distUnitArray[MapFragmentBase.distanceUnit];

		addAreaDistLabel.setText(selectedUnit);

		release();

	}

	@Override
	public void setMode(int active) {
		// The argument is ignored; both labels are always made visible.
		addWaypDistLabel.setVisibility(View.VISIBLE);
		addAreaDistLabel.setVisibility(View.VISIBLE);
	}
}
