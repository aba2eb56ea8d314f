/*
 * Lets the user pick a rectangular map area by dragging two corner handles, shows an estimated
 * download size for it, and starts a tile download for that area. drawOverlay turns the geographic
 * corners topLeft and bottomRight into screen points on every frame and draws the rectangle with a
 * circle at each corner. handleTouch picks a handle on ACTION_DOWN and moves it on ACTION_MOVE by
 * converting the touch back to a geographic point. On ACTION_UP it flags the size label so the
 * next draw recomputes it. getDownload shows a blocking progress dialog, starts the shared
 * periodic timer once, opens the tile database and runs a DownloadTask over the selected bounds.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.log.GeoPoint;
import app.tile.UploadQueue;
import app.tiles2.TileDatabase;
import app.ui.ClickListener;
import app.ui.PeriodicTask;
import app.ui2.OrientationLockProgressDialog;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import map.projection.MapProjection;
import app.paths.AppPaths;
import tasks.DownloadTask;
import util.StringUtils;
import util.TileMath;

import java.util.Timer;

public final class DownloadRegionOverlay extends OverlayBase {

	/**
	 * Red 3-pixel stroke, used for both the rectangle and the two handle circles.
	 */
	public final Paint paint;
	
	/**
	 * Comes from AFTrack.mapFragment, not from the constructor argument; it supplies the screen
	 * size and is refreshed by setMode.
	 */
	public final MapFragmentBase mapFragment;
	/**
	 * Holds the constructor argument; in this class it is only checked for null before the size
	 * estimate.
	 */
	public final MapFragmentBase baseFragment;
	public final ViewGroup container;
    public final View view;
	public final Context context;
	public OrientationLockProgressDialog progressDialog;

	/**
	 * Geographic corners of the selection. Drags change them in place through copyFrom. Each draw
	 * pass replaces them while firstDraw is still true.
	 */
	public GeoPoint topLeft;
	public GeoPoint bottomRight;
	public MapProjection projection;
	public UploadQueue route;
	public RectF boundingBox;
	/**
	 * Scale and centre describe which map pixel (centerX, centerY) sits at view pixel (centerXPx,
	 * centerYPx); screenToMap relies on these, and the centre values are set only during
	 * first-draw passes.
	 */
	public double scale;
	public int centerX;
	public int centerY;
	public int centerXPx;
	public int centerYPx;
	public int zoom;
	
	public boolean dragging;
	/**
	 * 0 selects the start handle and topLeft, 1 the end handle and bottomRight; it only matters
	 * while dragging is true.
	 */
	public int activeHandle;
	/**
	 * Stays true until the first touch event of any kind, so every draw before that re-centres the
	 * box on the map.
	 */
	public boolean firstDraw;
	/**
	 * The default of 30 is replaced in the constructor by 30 density-independent pixels converted
	 * to screen pixels.
	 */
	public int handleRadius = 30;
	public Point startHandle = null;
	public Point endHandle = null;
	/**
	 * Set by the constructor and by the end of a drag; drawOverlay clears it after one pass, even
	 * when that pass could not compute the estimate.
	 */
	public boolean needsSizeUpdate;
	
	/**
	 * Zero means the periodic timer has not been started yet; getDownload checks it and then
	 * overwrites it.
	 */
	public long lastTimerTime = 0;
	public int tilesDone;
	public int tilesFailed;
	public int tilesTotal;
	
	/**
	 * Describes the pending download: its bounds, with height holding the renderer's maximum zoom
	 * and width holding 10, the same zoom range the size estimate counts.
	 */
	public LabelBounds downloadJob;
	public TileDatabase tileDb;
	public final TextView sizeLabel;

	public DownloadRegionOverlay(Activity activity, MapFragmentBase mapFragment, ViewGroup container) {
		super(activity);
        this.firstDraw = true;
        this.context = activity;
		this.baseFragment = mapFragment;
        this.container = container;

		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);

		Paint outlinePaint = new Paint();
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2);

        Paint routePaint = new Paint();
		routePaint.setColor(0x33000000);
		routePaint.setAntiAlias(true);
        routePaint.setStyle(Paint.Style.FILL);
        routePaint.setStrokeWidth(2);
        
		
        this.mapFragment = AFTrack.mapFragment;

		LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.add_mapdownload_buttons, null);
		// The panel stays hidden until it has been added to the container with its layout rules.
		view.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		((ImageView)view.findViewById(R.id.adddownload)).setOnClickListener(new AreaButtonListener(this, 0));
		((ImageView)view.findViewById(R.id.deletedownload)).setOnClickListener(new ClickListener(12, this, mapFragment));
		((ImageView)view.findViewById(R.id.closedownload)).setOnClickListener(new AreaButtonListener(this, 1));
		// Shows the estimated download size; drawOverlay updates it only when needsSizeUpdate is
		// set.
		sizeLabel = (TextView)view.findViewById(R.id.add_label);

		container.addView(view, params);
		view.setVisibility(View.VISIBLE);

		Resources r = Resources.getSystem();
		float px = r.getDisplayMetrics().density;
		// Converts 30 dp to pixels with the system density, e.g. density 2.0 gives a 60-pixel grab
		// radius.
		this.handleRadius = (int) (30 * px);
		this.needsSizeUpdate = true;
	}

	@Override
	public final void release() {
	}

    public final Point screenToMap(Point screenCoord) {
		Point mapCoord = new Point();
    	// Undoes the view-centred scaling, e.g. centerX 1000, centerXPx 200 and scale 2 map screen
    	// x 200 to 1000 - 100 + 100 = 1000, so the view centre lands on centerX; the int cast
    	// truncates any fraction.
    	mapCoord.x = (int)((this.centerX - this.centerXPx / this.scale) + screenCoord.x / this.scale);
    	mapCoord.y = (int)((this.centerY - this.centerYPx / this.scale) + screenCoord.y / this.scale);
    	return mapCoord;
    }

	@Override
	public final void drawOverlay(Canvas canvas, View osmMapView) {

		if (this.projection != MapFragmentBase.getProjection()) {
			this.projection = MapFragmentBase.getProjection();
		}
		// Zoom and scale are read again on every frame, so handle positions follow map zooming.
		this.zoom = MapFragmentBase.getTileZoom();
		this.scale = MapFragmentBase.getScale();
		Point screenSize = this.mapFragment.getScreenSize();

		int halfSize = this.handleRadius;
		if (this.firstDraw) {
			Location locTopLeft = new Location("top");
            Location locBottomRight = new Location("bot");

            // The initial box is centred on the middle of the projection's map, spanning 4 handle
            // radii wide and 2 high in map pixels, e.g. ±120 by ±60 when handleRadius is 60.
            this.centerX = MapFragmentBase.getProjection().getMapWidth() / 2;
            this.centerY = MapFragmentBase.getProjection().getMapHeight() / 2;
            this.centerXPx = osmMapView.getWidth() / 2;
            this.centerYPx = osmMapView.getHeight() / 2;
			this.topLeft = this.projection.screenToGeo(this.centerX - halfSize * 2, this.centerY - halfSize);
			this.bottomRight = this.projection.screenToGeo(this.centerX + halfSize * 2, this.centerY + halfSize);
		}

		if (this.needsSizeUpdate) {
			// All of these must be present to estimate the size; if any is missing the label keeps
			// its old text and the flag is still cleared below.
			if (this.topLeft != null && this.bottomRight != null && this.baseFragment != null && MapFragmentBase.mapView != null && MapFragmentBase.mapView.getRenderer() != null) {
				RectF downloadArea = new RectF();
				downloadArea.set(
						(float) StringUtils.scaleValue(this.topLeft.lonE6, this.topLeft.lonE6, this.topLeft.lonE6, this.topLeft.lonE6, 1E06),
						(float) StringUtils.scaleValue(this.topLeft.latE6, this.topLeft.latE6, this.topLeft.latE6, this.topLeft.latE6, 1E06),
						(float) StringUtils.scaleValue(this.bottomRight.lonE6, this.bottomRight.lonE6, this.bottomRight.lonE6, this.bottomRight.lonE6, 1E06),
						(float) StringUtils.scaleValue(this.bottomRight.latE6, this.bottomRight.latE6, this.bottomRight.latE6, this.bottomRight.latE6, 1E06));
				int maxZoom = MapFragmentBase.mapView.getRenderer().getMaxZoom();
				int nTiles=0;
				// Counts tiles for every zoom from 10 up to and including the renderer's maximum.
				for (int z = 10; z < maxZoom + 1; z++) {
					int xstart=TileMath.toTileX(downloadArea.left, z);
					int ystart=TileMath.toTileY(downloadArea.top, z);
					int xend=TileMath.toTileX(downloadArea.right, z);
					int yend=TileMath.toTileY(downloadArea.bottom, z);
					// Inclusive tile ranges per zoom, e.g. x 10 to 12 and y 5 to 6 give 3 * 2 = 6
					// tiles.
					nTiles+=(xend+1-xstart)*(yend+1-ystart);
				} 
				if (this.sizeLabel != null) {
					// rough estimate at about 15 kB per tile
					this.sizeLabel.setText(String.format("~%3.1fMB", nTiles * 0.015));
				}
			}

			this.needsSizeUpdate = false;
		}

		// The points computed here are stored and passed back on the next frame; handleTouch reads
		// them for hit-testing, so a draw must happen before a touch can select a handle.
		this.startHandle = this.projection.geoToPointInto(this.topLeft, this.zoom, screenSize, this.startHandle);
		this.endHandle = this.projection.geoToPointInto(this.bottomRight, this.zoom, screenSize, this.endHandle);
		
		// Allocated once and reused on every frame.
		if (this.boundingBox == null)
			this.boundingBox = new RectF();
		
		this.boundingBox.set((float) startHandle.x, (float) startHandle.y, (float) endHandle.x, (float) endHandle.y);
		canvas.drawRect(boundingBox, paint);
		
		// Circles are drawn at a third of handleRadius, while touches register anywhere within the
		// full radius, giving a larger grab area than the visible mark.
		canvas.drawCircle(startHandle.x, startHandle.y, halfSize/3, paint);
		canvas.drawCircle(endHandle.x, endHandle.y, halfSize/3, paint);
    }

	@Override
	public final boolean handleTouch(MotionEvent event) {
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		// Any touch ends the first-draw phase, so later draws stop re-centring the box.
		this.firstDraw = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			// Moves that did not start on a handle are left to other handlers.
			if (!this.dragging)
				return false;

			if (this.activeHandle == 0) {
				// The handle follows the finger on screen at once; the geographic corner is then
				// derived through screenToMap and the projection.
				this.startHandle.set(touchX, touchY);
				Point p = screenToMap(this.startHandle);
				GeoPoint gp = this.projection.screenToGeo(p.x, p.y);
				this.topLeft.copyFrom(gp);
			} else {
				this.endHandle.set(touchX, touchY);
				Point p = screenToMap(this.endHandle);
				GeoPoint gp = this.projection.screenToGeo(p.x, p.y);
				this.bottomRight.copyFrom(gp);
			}

			return true;

		case MotionEvent.ACTION_DOWN:
			int halfSize = this.handleRadius;
			// Squared-distance test against the handle radius; the start handle is checked first,
			// so it wins when both handles overlap the touch.
			if (Math.pow(touchX - this.startHandle.x, 2) + Math.pow(touchY - this.startHandle.y, 2) < Math.pow(halfSize, 2)) {
				this.activeHandle = 0;
				this.dragging = true;
				return true;
			}

			if (Math.pow(touchX - this.endHandle.x, 2) + Math.pow(touchY - this.endHandle.y, 2) < Math.pow(halfSize, 2)) {
				this.activeHandle = 1;
				this.dragging = true;
				return true;
			}

			// A press away from both handles is not consumed and no drag begins.
			return false;

		case MotionEvent.ACTION_UP:
			if (!this.dragging)
				return false;

			this.dragging = false;
			// Resets the projection offset and requests a new size estimate once the handle is
			// released.
			this.projection.setOffset(0, 0);
			this.needsSizeUpdate = true;

			return true;
		}

		return false;
	}

	/**
	 * Hides the button panel; the requested visibility is ignored.
	 */
	@Override
	public void setVisibility(int visibility) {
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawOverlay(canvas, this);

	}

	@Override
	public void setMode(int mode) {
		// Ignores the mode value and only asks the map fragment to refresh.
		this.mapFragment.refreshAll();
	}
	
	public void getDownload() {
		// Counters are reset even when the early return below skips the download.
		tilesDone = 0;
		tilesFailed = 0;
		tilesTotal = 0;
		if (MapFragmentBase.mapView == null) {
			return;
		}
		/* Keep screen on */
		container.setKeepScreenOn(true);

		/* Show progress /wait dialog */
        progressDialog = new OrientationLockProgressDialog(context);
        progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user, so only other code can close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);
        progressDialog.show();

		/* Start the periodic timer only once */
		if (lastTimerTime == 0) {
			// A single PeriodicTask fires every 2000 ms after an initial 2000 ms delay; later
			// calls only refresh lastTimerTime and never add another timer.
			Timer t = new Timer();
			t.schedule(new PeriodicTask(3, this), 2000, 2000);
		}
		lastTimerTime = System.currentTimeMillis();

		/* Launch async task */
		RectF downloadArea = new RectF();
		downloadArea.set(
				(float) StringUtils.scaleValue(this.topLeft.lonE6, this.topLeft.lonE6, this.topLeft.lonE6, 1E06),
				(float) StringUtils.scaleValue(this.topLeft.latE6, this.topLeft.latE6, this.topLeft.latE6, 1E06),
				(float) StringUtils.scaleValue(this.bottomRight.lonE6, this.bottomRight.lonE6, this.bottomRight.lonE6, 1E06),
				(float) StringUtils.scaleValue(this.bottomRight.latE6, this.bottomRight.latE6, this.bottomRight.latE6, 1E06));
		
		downloadJob = new LabelBounds();
		downloadJob.height = MapFragmentBase.mapView.getRenderer().getMaxZoom();
		// Together with height this gives the zoom range 10 to maxZoom used by the size estimate.
		downloadJob.width = 10;
		downloadJob.bounds = downloadArea;
		// The tile cache database is filecache.db in the app data directory.
		tileDb = new TileDatabase(AFTrack.getAppContext(), StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "filecache.db"));
		// Opened before the DownloadTask starts, so the task receives an open database through
		// this overlay.
		tileDb.open();
	    (new DownloadTask(this)).execute();
	}
	
}
