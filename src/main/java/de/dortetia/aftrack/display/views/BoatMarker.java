/*
 * Draws a distance scale bar with a label line beneath it that gives the map name, zoom and
 * credits, placed near the bottom of the view. onDraw passes the canvas to drawScale, which reads
 * the current map state from AFTrack.mapFragment and MapFragmentBase. The bar and label are drawn
 * once into an offscreen bitmap the size of the view. The last* fields record the inputs that
 * bitmap was built from, so later frames only copy it until one of those inputs changes. getPrefs
 * resets lastZoom to force a rebuild after the preferences change.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import app.log.GeoFormat;
import app.log.GeoPoint;
import map.projection.MapProjection;
import map.projection.TileProjection;
import app.files.FileUtils;
import app.ui2.BrinotorMapFragment;
import util.StringUtils;

/**
 * Draws a scale bar together with the map name, zoom and credits at the
 * bottom of the map.
 */
public final class BoatMarker extends View {
	public MapProjection projection;

	public final Paint fillPaint;
	public final Paint textPaint;
	public boolean enabled = true;

	public float offsetX = 10;
	public float offsetY = 10;
	public float lineWidth = 2.0f;
	public final float xdpi;
	/**
	 * A tile zoom below this value makes drawScale draw nothing.
	 */
	public int minZoom = 2;

	/**
	 * Bottom of the label text in bitmap coordinates; each rebuild sets it, and drawScale uses it
	 * to lift the bitmap above the parent's bottom edge.
	 */
	public int labelHeight = 40;
	/**
	 * The values 0 and 1 select unit conversions in drawScale and also index the unit string
	 * array; any other value leaves the distance unconverted.
	 */
	public int distFormat;

	public final Context context;

	public final boolean showDistance = true;

	/**
	 * With -1 the first comparison in drawScale fails for any non-negative zoom, so the first
	 * visible frame builds cachedBitmap.
	 */
	public int lastZoom = -1;
	public double lastScale = 1.0;
	public float lastProjectionScale, lastLatitude = 0.0f;
	public String lastMapId = "", lastCopyright = "", lastLabel = "", lastSource = "";
	public Bitmap cachedBitmap;
	public int textSize = 18;

	/**
	 * Creates the scale bar view.
	 * 
	 * @param context
	 */
	public BoatMarker(FragmentActivity context) {
		super(context);

		this.context = context;

		fillPaint = new Paint();
		fillPaint.setColor(Color.BLACK);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setAlpha(255);
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setAlpha(255);
		textPaint.setTextSize(textSize);

		xdpi = context.getResources().getDisplayMetrics().xdpi;
		float ydpi = context.getResources().getDisplayMetrics().ydpi;

		int w = context.getResources().getDisplayMetrics().widthPixels;
		int h = context.getResources().getDisplayMetrics().heightPixels;

		// Must run after textPaint is created, because getPrefs sets its text size.
		getPrefs();

	}

	public void setDistFormat(int d) {
		distFormat = d;
	}


	/**
	 * Draws a scale bar.
	 * 
	 * @param canvas
	 * @param parent
	 */
	public final void drawScale(Canvas canvas, View parent) {

		String trackName = AFTrack.currentTrackName;

		// In map mode 17 neither the bar nor the label is drawn, not even the cached bitmap.
		if (AFTrack.mapFragment.getMapMode() == 17) {
			return;
		}

		int zoom = AFTrack.mapFragment.getTileZoom();

		if (!enabled || zoom < minZoom) {
			return;
		}

		MapProjection projection = AFTrack.mapFragment.getProjection();

		if (projection == null) return;

		int mapWidth = projection.getMapWidth() / 2;
		int mapHeight = projection.getMapHeight() / 2;

		GeoPoint center = AFTrack.mapFragment.getMapCenter();

		// Latitude is compared after StringUtils.scaleValue and an int cast, so only changes that
		// survive the cast cause a rebuild. Source and credits are matched with startsWith, and
		// map id and depth label with exact equality.
		if (zoom == lastZoom && (int) StringUtils.scaleValue(center.latE6, center.latE6, center.latE6, 1E6) == (int) StringUtils.scaleValue(lastLatitude, lastLatitude, lastLatitude, 1E6)
				&& lastSource.startsWith(AFTrack.mapFragment.getMapName())
				&& lastCopyright.startsWith(AFTrack.mapFragment.getMapCredits())
				&& lastScale == AFTrack.mapFragment.getScale() && lastProjectionScale == projection.getMetersPerPixel()
				&& lastMapId.equals(AFTrack.mapFragment.getMapName()) && lastLabel.equals(AFTrack.mapFragment.getDepthUnit2())) {
			// the cached bitmap is still up to date
		} else {
			if ((this.projection = AFTrack.mapFragment.getProjection()) != null) {
				// Each rebuild allocates a fresh bitmap sized to the parent, so a change in view
				// size is picked up only on the next rebuild.
				cachedBitmap = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Config.ARGB_8888);
				Canvas tmpCanvas = new Canvas(cachedBitmap);
				// The preference size is scaled by screen density relative to 1.5; with textSize
				// 18 and density 3 this gives 17.5 * 3 / 1.5 = 35.
				textPaint.setTextSize((textSize - 0.5f) * AFTrack.getInstance().getResources().getDisplayMetrics().density / 1.5f);
				if (this.showDistance) {
					double currScale = AFTrack.mapFragment.getScale();
					// Tile projections ignore the fragment's scale factor.
					if (this.projection instanceof TileProjection) {
						currScale = 1;
					}

					// For example, xdpi 160, metersPerPixel 2 and scale 1 give 160 / 2 / 1 / 1000
					// = 0.08 before any unit conversion.
					double distPerPixel = xdpi / this.projection.getMetersPerPixel() / currScale / 1000;

					if (distFormat == 0) {
						distPerPixel = GeoFormat.kmhToKnots(distPerPixel);
					} else if (distFormat == 1) {
						distPerPixel = (GeoFormat.knotsToMph(GeoFormat.kmhToKnots(distPerPixel)));
					}

					double tmp = distPerPixel;
					double step = 0;
					if (distFormat == 0) {
						tmp = distPerPixel;
					} else if (distFormat == 1) {
						tmp = distPerPixel;
					}
					// pick the nearest entry of the distance steps
					int ii = 1;
					double distList[] = GeoFormat.distanceSteps;
					// The loop walks forward while each entry is closer to tmp than the one before
					// it, and stops at the first entry that is not closer; step is then the last
					// closer entry, which is the nearest one when distanceSteps is sorted. The
					// array must have at least one entry.
					double diff = Math.abs(distList[0] - tmp);
					for (; ii < distList.length && diff > Math.abs(distList[ii] - tmp); ii++) {
						diff = Math.abs(distList[ii] - tmp);
					}
					step = distList[ii - 1];

					StringBuilder text = new StringBuilder();
					int formatIndex = distFormat;
					Resources res = AFTrack.getInstance().getResources();

					StringBuffer buf = new StringBuffer();
					// Steps below 1 get three decimals and larger steps get one; the unit name
					// comes from the string array at index distFormat.
					if (step < 1) {
						buf.append(GeoFormat.threeDecimalFormat.format(step));
						buf.append(" ");
						buf.append(res.getStringArray(R.array.entryvalues_list_distformat)[formatIndex]);
					} else {
						buf.append(GeoFormat.oneDecimalFormat.format(step));
						buf.append(" ");
						buf.append(res.getStringArray(R.array.entryvalues_list_distformat)[formatIndex]);
					}

					text.append(buf.toString());
					
					text.append(AFTrack.mapFragment.getDepthUnit2());
					// Converts step back with the inverse of the earlier conversion, so the pixel
					// length below uses the same unit as distPerPixel. With metersPerPixel 2,
					// scale 1 and a step of 0.1, the bar is 0.1 * 2 * 1 * 1000 = 200 pixels.
					if (distFormat == 0) {
						step = GeoFormat.knotsToKmh(step);
					} else if (distFormat == 1) {
						step = GeoFormat.knotsToKmh(GeoFormat.mphToKnots(step));
					}				

					// length of the bar in pixels
					int pix = (int) (step * this.projection.getMetersPerPixel() * currScale * 1000);

					Rect bounds = new Rect();

					textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);

					int textOffset = (int) StringUtils.scaleValue(bounds.height(), bounds.height(), bounds.height(), bounds.height(), 5.0);
					// Vertical budget of the text block: twice the line width, the text height and
					// textOffset. The bar sits 3 pixels below this, and the end ticks span 7
					// pixels from it.
					int fontHeight = (int) lineWidth * 2 + bounds.height() + textOffset;

					tmpCanvas.drawRect(0, fontHeight + 3, (float) (pix), fontHeight + 3 + lineWidth, fillPaint); // bottom horizontal line
					tmpCanvas.drawRect((float) (pix), fontHeight, pix + lineWidth, fontHeight + 7, fillPaint); // vertical line at right
					
					tmpCanvas.drawRect(0, fontHeight, lineWidth, fontHeight + 7, fillPaint); // vertical line at left

					tmpCanvas.drawText(text.toString(), 0, bounds.height() + lineWidth + textOffset, textPaint);

					StringBuilder label = new StringBuilder();
					label.append(" - ");

					// zoom in percent when the tile source's zoom levels are equal
					boolean mapZoom;
					MapView mapView = MapFragmentBase.mapView;
					if (mapView != null) {
						MapViewport tileSource = mapView.tileSource;
						// With no tile source, or one whose minimum and maximum zoom are equal,
						// the zoom is shown as a percentage of the scale instead of a tile level.
						mapZoom = tileSource == null || tileSource.getMinZoom() == mapView.tileSource.getMaxZoom();
					} else {
						boolean brinotor = MapFragmentBase.activeFragment instanceof BrinotorMapFragment;
						mapZoom = false;
					}
					
					// For example, with tile zoom 12 and scale 1.5 the label reads " - 12 (150%)",
					// and with scale 1 it reads " - 12".
					label.append(mapZoom ? (int) (MapFragmentBase.getScale() * 100) + "%" : MapFragmentBase.getTileZoom()
							+ (MapFragmentBase.getScale() != 1 ? StringUtils.concat(new StringBuilder(" ("), (int) (MapFragmentBase.getScale() * 100), "%)") : ""));
					label.append(AFTrack.mapFragment.getMapCredits().length() > 0 ? " - ©" + " " + AFTrack.mapFragment.getMapCredits() : "");

					// The label line's baseline is one text height below the tick bottoms, at
					// fontHeight + 7.
					tmpCanvas.drawText(AFTrack.mapFragment.getMapName() + label.toString(), 0, bounds.height() + fontHeight + 7, textPaint);
					labelHeight = bounds.height() + fontHeight + 7;
				}
			}

			// Records the inputs this bitmap was built from; the next call compares them against
			// the live values.
			lastZoom = zoom;
			lastLatitude = (float) center.latE6;
			lastSource = AFTrack.mapFragment.getMapName();
			lastCopyright = AFTrack.mapFragment.getMapCredits();
			lastScale = AFTrack.mapFragment.getScale();
			lastProjectionScale = projection.getMetersPerPixel();
			lastMapId = AFTrack.mapFragment.getMapName();
			lastLabel = AFTrack.mapFragment.getDepthUnit2();
		}

		// place the bitmap above the bottom edge of the parent
		int top = parent.getBottom();
		int height = parent.getHeight();
		int h = canvas.getHeight();

		// Works out to top - labelHeight - offsetY; with top 800, labelHeight 40 and offsetY 10
		// the bitmap starts at y 750, so the label ends just above the bottom edge.
		int origIntX = (int) (h - top + labelHeight + offsetY);
		int upOrigIntX = (int) (h - origIntX);

		canvas.translate(offsetX, upOrigIntX);

		Rect src = new Rect(0, 0, parent.getWidth() - 1, parent.getHeight() - 1);
		Rect dest = new Rect(0, 0, parent.getWidth() - 1, parent.getHeight() - 1);

		canvas.drawBitmap(cachedBitmap, src, dest, null);
	}

	public void setTextSize(int textSize) {

	}

	/**
	 * Reads the distance format and the text size from the preferences.
	 */
	public void getPrefs() {
		distFormat = GPSPrefs.getDistFormat(context);
		textSize  = FileUtils.getTextSize(context);
		textPaint.setTextSize(textSize);
		// Makes the next drawScale call rebuild the bitmap with the new unit and text size, unless
		// the tile zoom is 0.
		lastZoom = 0; // force reload of labels and distance info
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// An exception thrown while drawing is caught here, so that frame shows no scale bar and
		// the view itself keeps drawing.
		try {
			drawScale(canvas, this);
		} catch (Exception e) {
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}
}
