/*
 * Shows the nodes of the current area on the map, lets the user edit them, and displays the area's
 * size. drawOverlay copies the area into a RouteBuffer on first use and projects its geo points
 * into a cache of screen points. It shifts that cache by the offset between the first node's fresh
 * projection and the stored anchor, then draws nodes, edges and a dashed closing edge. handleTouch
 * selects, drags or adds nodes in the same cache and converts positions back to geo points, and
 * release recomputes the displayed value.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.util.concurrent.CopyOnWriteArrayList;

import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GeoPoint2;
import app.log.Log2;
import util.TileMath;
import map.projection.MapProjection;
import app.files.FileUtils;
import app.track.AreaManager;
import app.track.TrackPoint;
import util.StringUtils;

	public final class AreaEditOverlay extends OverlayBase {
		
		public final MapFragmentBase mapFragment;
		public final MapFragmentBase mainMap;
	    /**
	     * Holds the edited nodes as geo points, a cache of their screen points, and the anchor
	     * that the cache was projected relative to.
	     */
	    public RouteBuffer path;	
		/**
		 * Node hit radius in density-independent units; the constructor multiplies it by the
		 * screen density, so 30 becomes 60 px at density 2.
		 */
		public int touchRadius = 30;
		public MapProjection projection;
		/**
		 * Number of path points already projected into the screen cache; drawOverlay projects only
		 * indexes from here on, and setting it to 0 forces a full reprojection.
		 */
		public int drawnCount;

		public int centerViewX;
		public int centerViewY;
		public int centerMapX;
		public int centerMapY;

		public boolean dragging;
		public int selectedIndex;
		public GeoPoint2 firstNode;
		public Point lastPoint;
		public final Point previousPoint;
		public Point offset;
		public int mapRotation;
		public double scale;
		public int hourCount;
		public boolean moveMode;
		
		/**
		 * Set true here, so release formats an area and drawOverlay draws the dashed closing edge
		 * instead of the direction arrow.
		 */
		public final boolean useMapDistance;
	    public final Paint redPaint;
	    public final Paint linePaint;
		public final Paint dashedPaint;
	    public final Paint fillPaint;
		public final int[] icons;
		public final View overlayView;
	    public final TextView distanceText;
	    public final TextView distanceLabel;
	    public final ImageView moveButton;
		public final Path arrowPath;

	    
	    public AreaEditOverlay(Activity activity, MapFragmentBase mapFragment, ViewGroup layout) {
			super(activity);

	        path = new RouteBuffer(0);	
			new Path();
			new Rect();
			projection = null;
			drawnCount = 0;
			dragging = false;
			selectedIndex = -1;
			previousPoint = new Point();
			mapRotation = 0;
			hourCount = 0;
			useMapDistance = true;
			moveMode = false;
			icons = new int[] {R.drawable.n_area, R.drawable.n_area_nogo, R.drawable.n_area_fence};
			String[] arealist = new String[]{"0", "1", "2"};
			
			this.mapFragment = mapFragment;
			this.redPaint = new Paint();
			this.redPaint.setColor(Color.RED);
			this.redPaint.setAntiAlias(true);
	
			this.linePaint = StringUtils.copyPaint(this.redPaint, Paint.Style.STROKE, 2.0f);
			this.linePaint.setColor(Color.RED);
			this.linePaint.setAntiAlias(true);
			
			this.dashedPaint = StringUtils.copyPaint(this.linePaint, Paint.Style.FILL_AND_STROKE, 3.0f);
			this.dashedPaint.setColor(Color.RED);
			this.dashedPaint.setAntiAlias(true);
			this.dashedPaint.setStyle(Paint.Style.STROKE);
			this.dashedPaint.setStrokeWidth(2.0f);
			this.dashedPaint.setPathEffect(new DashPathEffect(new float[] {5,5,5,5}, 2));
						
			this.fillPaint = new Paint();
			this.fillPaint.setColor(0x44FF0000);
			this.fillPaint.setAntiAlias(true);
			this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.fillPaint.setStrokeWidth(12.0f);
			
			// direction arrow, pointing along +y
			arrowPath = new Path();
			arrowPath.moveTo(0, 16);
			arrowPath.lineTo(-8, -8);
			arrowPath.lineTo(8, -8);
			arrowPath.close();

			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			this.touchRadius = (int)(this.touchRadius * metrics.density);
			
			// Drawing and touch handling take their projection and screen size from this global
			// map fragment; the mapFragment argument only feeds the click listeners and the
			// spinner adapter.
			this.mainMap = AFTrack.mapFragment;
	
			// inflate the controls
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.overlayView = inflater.inflate(R.layout.add_editarea_buttons, null);
			this.overlayView.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			((ImageView)this.overlayView.findViewById(R.id.addPnt)).setOnClickListener(new RouteEditClickListener(this, mapFragment, 0));
			((ImageView)this.overlayView.findViewById(R.id.savelinealwpt)).setOnClickListener(new AreaClickListener(this, 0)); 
			((ImageView)this.overlayView.findViewById(R.id.closelineal)).setOnClickListener(new AreaClickListener(this, 1));
			((ImageView)this.overlayView.findViewById(R.id.removePnt)).setOnClickListener(new RouteEditClickListener(this, mapFragment, 1));
			this.moveButton = (ImageView)this.overlayView.findViewById(R.id.movePnt);
			this.moveButton.setOnClickListener(new RouteEditClickListener(this, mapFragment, 2));
			
	        Spinner s1 = (Spinner) this.overlayView.findViewById(R.id.spinnerType);
            SpinnerRowAdapter adapter = new SpinnerRowAdapter(this, mapFragment.getActivity(), arealist);
            s1.setAdapter(adapter); 
            s1.setOnItemSelectedListener(new HourSelectionListener(this));	
            // The spinner position is the area's hashStage minus 2, so stage 2 selects the first
            // entry and stage 4 the third.
            s1.setSelection(AreaManager.currentArea().hashStage - 2);
            s1.setBackgroundColor(Color.BLACK);
            s1.setAlpha((float) 0.5);

            this.distanceText = (TextView)this.overlayView.findViewById(R.id.add_area_dist);
			this.distanceLabel = (TextView)this.overlayView.findViewById(R.id.add_area_dist_label);
			layout.addView(this.overlayView, params);
			this.overlayView.setVisibility(View.VISIBLE);

			// This call comes last because getPrefs calls release, which writes to distanceText
			// and reads the path.
			getPrefs();
		}		
		
		@Override
		public final void drawOverlay(Canvas canvas, View view) {

			// A different projection object makes every cached screen point invalid, so the cache
			// is emptied and rebuilt below.
			if (this.projection != mainMap.getProjection()) {
				this.drawnCount = 0;
				path.screenPoints.clear();
				this.projection = mainMap.getProjection();
			}
			
			// A new tile zoom or density also invalidates the cache, and the centers that
			// toScreenPoint relies on are captured again.
			if (path != null && (mapRotation != MapFragmentBase.getTileZoom() || scale != this.projection.getDensity())) {
				this.drawnCount = 0;
				path.screenPoints.clear();
				this.centerMapX = mainMap.getProjection().getMapWidth() / 2;
				this.centerMapY = mainMap.getProjection().getMapHeight() / 2;
				this.centerViewX = view.getWidth() / 2;
				this.centerViewY = view.getHeight() / 2;
			}
			
			// These are stored after the checks so the next frame compares against this frame's
			// values.
			this.mapRotation = MapFragmentBase.getTileZoom();
			this.scale = this.projection.getDensity();
			Point screenSize = this.mainMap.getScreenSize();
			// On the first draw, or after the path was emptied, the nodes are copied from the
			// current area. With no nodes nothing is drawn; otherwise node 0 is selected and
			// release updates the displayed value.
			if (this.path.points.size() == 0) {
				this.centerMapX = mainMap.getProjection().getMapWidth() / 2;
				this.centerMapY = mainMap.getProjection().getMapHeight() / 2;
				this.centerViewX = view.getWidth() / 2;
				this.centerViewY = view.getHeight() / 2;
				for (TrackPoint tp: (CopyOnWriteArrayList<TrackPoint>) AreaManager.currentArea().points) {
					this.path.addTrackPoint(tp);
				}
				if (this.path.points.size() == 0) return;
				GeoPoint2 first = (GeoPoint2) path.points.get(0);
				this.selectedIndex = 0;
				this.release();
			}
			
			// Only points not yet cached are projected: with 5 points and drawnCount 3, indexes 3
			// and 4 are projected and drawnCount ends at 5.
			for (int pathindex = this.drawnCount; pathindex < this.path.points.size(); ++pathindex) {	
				final GeoPoint2 p = (GeoPoint2) this.path.points.get(pathindex);
				Point screen = this.projection.geoToPointInto(new GeoPoint(p.latE6, p.lonE6), mapRotation, screenSize, null);
				// The first point projected after a reset becomes the anchor, and it is the same
				// Point object as the first cached entry.
				if (drawnCount == 0)this.path.anchor = screen;
				path.screenPoints.add(screen);
				++this.drawnCount; 
	        } 
			
			this.firstNode = (GeoPoint2) this.path.points.get(0) ;
			this.lastPoint = this.projection.geoToPointInto(new GeoPoint(this.firstNode.latE6, this.firstNode.lonE6), this.mapRotation, screenSize, this.lastPoint);

			// Example: an anchor at (100, 200) and a first node now at (130, 190) give an offset
			// of (30, -10), which is added to every cached point below.
			if (this.offset == null) {
				this.offset = new Point(this.lastPoint.x - path.anchor.x, this.lastPoint.y - path.anchor.y);
			} else {
				this.offset.set(this.lastPoint.x - path.anchor.x, this.lastPoint.y - path.anchor.y);
			}
			
			Point center = this.mainMap.getMapCenterPoint();

			int pointCount = path.screenPoints.size(); 
			for (int i = 0; i < pointCount; ++i) {
				final Point screenPoint = path.screenPoints.get(i); 
				// This moves the cached points in place. When the anchor is the first cached point
				// it moves too, so the next frame's offset covers only further movement.
				screenPoint.offset(this.offset.x, this.offset.y);
				
				// The selected node is drawn in one of two ways. In move mode it is a crosshair
				// ring of full touch radius at the map center. Otherwise it is an outline of one
				// third and a translucent disc of two thirds of the radius, for example 20 px and
				// 40 px at radius 60.
				if (i == this.selectedIndex) {
					if (moveMode) {
						// In move mode the cached point is pinned to the map center so that the
						// edges meet the crosshair.
						screenPoint.set(center.x, center.y);
						canvas.drawCircle(center.x, center.y, this.touchRadius, redPaint);
						canvas.drawLine(center.x - 4, center.y, center.x + 4, center.y, redPaint);
						canvas.drawLine(center.x, center.y -4 , center.x, center.y + 4, redPaint);						
											
					} else {
						canvas.drawCircle(screenPoint.x, screenPoint.y, this.touchRadius / 3, this.linePaint);
						canvas.drawCircle(screenPoint.x, screenPoint.y, (this.touchRadius / 3) * 2, this.fillPaint);
					}
				} else {
					canvas.drawCircle(screenPoint.x, screenPoint.y, this.touchRadius / 3, this.linePaint);
				}
	
				if (i > 0) {
					canvas.drawLine(this.previousPoint.x, this.previousPoint.y, screenPoint.x, screenPoint.y, this.linePaint);
					double angle;
					Point mid;
					if (!useMapDistance && i == 1) {
						// atan2 gives the edge's angle from the x axis, and 90 degrees are
						// subtracted because the arrow template points along +y. The arrow sits
						// three quarters along the edge: for an edge from (0, 0) to (100, 0), the
						// midpoint (50, 0) moves to (75, 0).
						angle = Math.toDegrees(Math.atan2(screenPoint.y - this.previousPoint.y, screenPoint.x - this.previousPoint.x)) - 90.0;
						mid = new Point((screenPoint.x + this.previousPoint.x) / 2, (screenPoint.y + this.previousPoint.y) / 2);
						mid.set((screenPoint.x + mid.x) / 2, (screenPoint.y + mid.y) / 2);
						Path arrow = new Path(arrowPath);
						arrow.offset(mid.x, mid.y);
						canvas.save();
						canvas.rotate((float) angle, mid.x, mid.y);
						canvas.drawPath(arrow, this.linePaint);
						canvas.restore();
					}					
					if (useMapDistance && i == pointCount - 1) {
						// closing edge of the area back to the first node
						canvas.drawLine(this.lastPoint.x, this.lastPoint.y, screenPoint.x, screenPoint.y, this.dashedPaint);
							
					}
				}
				this.previousPoint.set(screenPoint.x, screenPoint.y);
	        }
				
			}
	
				
			@Override
			public final boolean handleTouch(MotionEvent e1) {
				int x = (int)e1.getX(), y = (int)e1.getY();
				// While nothing is cached yet, the event is left to the map.
				if (path.screenPoints.size() == 0) return false;
				
				// In move mode touches are never consumed, so the map keeps panning. On a move or
				// an up with node 0 selected, node 0 becomes the geo point under the stored map
				// center and is re-projected as the anchor.
				if (moveMode) {
				
					if (this.selectedIndex == 0 && ((e1.getAction() & 0xff) == MotionEvent.ACTION_UP || (e1.getAction() & 0xff) == MotionEvent.ACTION_MOVE)) {
						Point mapSize = this.mainMap.getScreenSize();
						GeoPoint screenCenter = this.projection.screenToGeo(centerMapX, centerMapY);
						this.path.movePoint(selectedIndex, screenCenter);
						Point start = this.projection.geoToPointInto(screenCenter, mapRotation, mapSize, null);
						this.path.screenPoints.get(selectedIndex).set(start.x, start.y);	
						this.path.anchor = this.path.screenPoints.get(selectedIndex);
						
					} 
					return false;
				}
				
				switch (e1.getAction() & 0xff) {
				case MotionEvent.ACTION_DOWN: {
					// A press within touchRadius of the selected node starts dragging that node.
					if (this.isInsideCircle(x, y, this.path.screenPoints.get(this.selectedIndex).x, this.path.screenPoints.get(this.selectedIndex).y,(float) this.touchRadius)) {
						this.dragging = true;
						return true;
					}
					
					// a touch near either end extends the area by a new node
					if ((this.selectedIndex == 0 || this.selectedIndex == path.screenPoints.size() -1) && this.isInsideCircle(x, y, path.screenPoints.get(this.selectedIndex).x, path.screenPoints.get(this.selectedIndex).y,(float) this.touchRadius * 2)) {
						if (this.selectedIndex == 0) {
							this.path.screenPoints.add(0, new Point(x,y));
							this.path.anchor = this.path.screenPoints.get(this.selectedIndex);
						} else 	if (this.selectedIndex == path.screenPoints.size() -1) {
							this.path.screenPoints.add(new Point(x,y));
							this.selectedIndex = (path.screenPoints.size() -1);
						} 
						
						++this.drawnCount;
						// The press is converted to unscaled map coordinates and then to a geo
						// point. That point is inserted at the front or appended, matching the
						// cached list.
						Point p1 = this.toScreenPoint(this.path.screenPoints.get(this.selectedIndex));
						GeoPoint p = MapFragmentBase.getProjection().screenToGeo(p1.x, p1.y);
						if (this.selectedIndex == 0) {
							this.path.addPoint(0, p);
						} else {
							this.path.appendPoint(p);
						}
						MapView view = MapFragmentBase.mapView;
						if (view != null) view.invalidate();
						this.dragging = true;
						return true;
					}

					// Otherwise the node nearest by squared distance is found, and it is selected
					// only if the press lies within touchRadius of it.
					double shortest = 999999;
					int index = -1;
					for (int p5 = 0; p5 < this.path.screenPoints.size(); ++p5) {
						double dx = Math.pow(this.path.screenPoints.get(p5).x - x, 2.0);
						double dy = Math.pow(this.path.screenPoints.get(p5).y - y, 2.0);
						double distance = dx + dy;
						if (distance < shortest) {
							shortest = distance;
							index = p5;
						}
					}
					if (index != -1 && this.isInsideCircle(x, y, this.path.screenPoints.get(index).x, this.path.screenPoints.get(index).y,(float) this.touchRadius)) {
						this.selectedIndex = index;
						this.dragging = true;
						MapView view = MapFragmentBase.mapView;
						if (view != null) view.invalidate();
						return true;
					}
					return false;
				}
				case MotionEvent.ACTION_MOVE: {
					if (this.dragging) {
						// The dragged node follows the finger and its geo point is recomputed.
						// Node 0 is also re-projected from that geo point and made the anchor, so
						// drawOverlay's offset stays consistent.
						this.path.screenPoints.get(this.selectedIndex).set(x, y);
						Point p = this.toScreenPoint(this.path.screenPoints.get(this.selectedIndex));
						this.projection.setOffset(0, 0);
						GeoPoint position = this.projection.screenToGeo(p.x, p.y);
						this.path.movePoint(this.selectedIndex, position);
						if (this.selectedIndex == 0) {
							Point mapSize = this.mainMap.getScreenSize();
							Point start = this.projection.geoToPointInto(position, mapRotation, mapSize, null);
							this.path.screenPoints.get(selectedIndex).set(start.x, start.y);	
							this.path.anchor = this.path.screenPoints.get(selectedIndex);
						}
						MapView view = MapFragmentBase.mapView;
						if (view != null) view.invalidate();
						this.release();
						return true;
					}
					return false;
				}
				case MotionEvent.ACTION_UP: {
					// Lifting the finger ends the drag and refreshes the displayed value.
					if (this.dragging) {
						this.dragging = false;
						this.projection.setOffset(0, 0);
						this.release();
						return true;
					}
					return false;
				}
	
				default: {
					return false;
				}
				}		
			}
			
		
			@Override
			public void getPrefs() {
				FileUtils.loadPreferences(AFTrack.getAppContext());
				Resources res = AFTrack.getAppContext().getResources(); 			

				// areaUnit indexes the area-format array and must be within its length. The
				// unit is shown with a squared sign.
				String unit = (String)res.getStringArray(R.array.entryvalues_list_areaformat)[MapFragmentBase.areaUnit];
				this.distanceLabel.setText(unit + "\u00B2");
				// Refreshes the value text so it matches the new unit.
				this.release();
			}

			
	
			public final boolean isInsideCircle(float x1, float y1, float cx, float cy, float radius) {
				// Compares squared distances, and the test is strict: a point at (3, 4) from the
				// center with radius 5 gives 25, which is not below 25.
				return Math.pow((double)(x1 - cx), 2.0) + Math.pow((double)(y1 - cy), 2.0) < Math.pow(radius, 2.0);
			}
	
			// converts a view position into the unscaled map position
			public final Point toScreenPoint(Point screen) {
				Point result = new Point();
				// Example: map center (500, 400), view center (250, 200), scale 2 and a touch at
				// (250, 200) give 500 - 125 + 125 = 500, which is the map center.
				result.x = (int)(this.centerMapX - this.centerViewX / this.scale + screen.x / this.scale);
				result.y = (int)(this.centerMapY - this.centerViewY / this.scale + screen.y / this.scale);
				return result;
			}
	
			
			@Override
			public final void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				this.drawOverlay(canvas, this);
			}
	
			@Override
			public final void release() {

				if (this.distanceText == null) return;
				// With fewer than two nodes the previous text is left unchanged.
				if (this.path != null && this.path.points.size() > 1) {
					String distance = "";
	
					if (this.useMapDistance) {
					    double area = TileMath.computeArea(this.path.geoPoints) / 1000000.;
						distance = GeoFormat.formatArea(area, MapFragmentBase.areaUnit);
					} else {
						// Otherwise the value is the summed point-to-point distance, divided by
						// 1000 before it is formatted in the distance unit.
						double total = 0.0;
						GeoPoint previous = new GeoPoint((GeoPoint2) this.path.points.get(0));
						for (int index = 1; index < this.path.points.size(); ++index) {
							GeoPoint current = new GeoPoint((GeoPoint2) this.path.points.get(index));
							double distance2 = previous.distanceTo(current);
							total += distance2;
							previous.setFromTrackPoint((GeoPoint2) this.path.points.get(index));
						}
						distance = GeoFormat.formatDistance(total / 1000.0, MapFragmentBase.distanceUnit);
					}
					
					this.distanceText.setText(distance);
				}
			}

			/**
			 * Ignores m and makes both value views visible.
			 */
			@Override
			public void setMode(int m) {
					distanceText.setVisibility(View.VISIBLE);
					distanceLabel.setVisibility(View.VISIBLE);
			}

			/**
			 * Applies b only to the inflated controls, not to this overlay itself.
			 */
			@Override
			public void setVisibility(int b) {
				this.overlayView.setVisibility(b);
			}
	

			
	}
