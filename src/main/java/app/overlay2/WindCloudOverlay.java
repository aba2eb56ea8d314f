/*
 * Draws a wind layer over the map from two sources: a cache of wind observations (the track
 * points), and gridded wind data fetched per data type from WindDataManager. For the gridded data,
 * a screen-spaced sample grid is built from the data's bounds, wind values are interpolated for
 * each sample, and the samples are shifted each frame so they follow the map. The counters
 * cloudPointCount and windPointCount, together with needsReload and the manager's timesLoaded and
 * hasUpdates flags, decide when grids are rebuilt or re-interpolated. The update flags are cleared
 * only when draw runs to its end. Settings read in getPrefs turn the whole layer and each part on
 * or off.
 */
package app.overlay2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListMap;

import app.ui.PluginOverlayConnection;

import app.track.TrackPoint2;
import app.track.WindDataManager;

import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.GridBounds;
import app.log.Log2;

import map.projection.MapProjection;

import app.files.FileUtils;

/**
 * Overlay whose drawing state is shared across frames through its public fields, so draw and
 * setStartIndex must agree on what each counter means.
 */
public final class WindCloudOverlay extends OverlayBase {
   /**
    * Map center last reported to the frame listener; a new geo parameter is sent only when the
    * center leaves its 1e-5 degree cell.
    */
   public final GeoPoint lastGeoCenter;
   /**
    * Reused buffer handed to the interpolation calls and replaced by what they return; for the
    * speed and type-11 grids, index 0 holds the direction and index 1 the speed.
    */
   public float[] overlayValues;
   /**
    * Visible map area in degrees, refilled in place on each grid frame by passing the old instance
    * back into fillDegrees.
    */
   public GridBounds cachedBounds;
   public final Paint outlinePaint = new Paint();
   public final Paint highlightPaint = new Paint();
   /**
    * Points to WindDataManager.cloudCache while the observation branch runs; the values are
    * TrackPoint2 instances in key order.
    */
   public ConcurrentSkipListMap trackPoints;
   /**
    * Set when a sample grid is rebuilt so that the next step interpolates values for the new
    * samples, and cleared once interpolation runs.
    */
   public boolean needsReload;
   public boolean cloudVisible;
   public boolean gribVisible;
   public boolean enabled = true;
   /**
    * Chooses between one fixed black outline and a Beaufort color per sample; it is reset from
    * manager state in each branch of draw.
    */
   public boolean useColorScale;
   public final ArrayList cloudSamples;
   public final ArrayList windSamples;
   /**
    * Number of observation points projected when the cache last changed size; a mismatch with the
    * cache size triggers reprojection, and zero after setStartIndex forces it.
    */
   public int cloudCount;
   /**
    * Counter for the speed grid (data type 10). Zero means the grid must be rebuilt. After
    * interpolation it holds the number of samples that got values, and it is compared with the
    * count actually drawn.
    */
   public int cloudPointCount;
   /**
    * Same role as cloudPointCount, but for the direction or scalar grid drawn with arrows.
    */
   public int windPointCount;
   /**
    * Arrow head with its tip at the origin, 16 px wide and 16 px deep; drawArrow extends it with a
    * shaft.
    */
   public final Path smallArrowPath;
   /**
    * Outline of a broad arrow: a 30 px head on top of a 16 px wide shaft that ends 60 px from the
    * tip. It is used for data types 12 and 15.
    */
   public final Path barbPath;
   /**
    * Reusable path that drawArrow overwrites with a copy of one template before each arrow, so the
    * templates themselves stay unchanged.
    */
   public final Path scratchPath;
   /**
    * Barb size in pixels, taken as 30 dp; with a density of 2.0 this gives 60 px.
    */
   public final int iconSize;
   /**
    * Reused output point for the current screen projection of the first item in a list, used to
    * compute the pan offset.
    */
   public Point anchorPoint;
   public Point cursorPoint;
   /**
    * First value of the observation cache in key order; its stored screen point serves as the
    * reference for shifting all points.
    */
   public TrackPoint2 firstTrackPoint;
   /**
    * First sample added to the speed grid; its stored screen point is the reference for the
    * per-frame shift.
    */
   public BoatMarker firstCloudSample;
   public BoatMarker firstWindBarb;
   /**
    * Time passed to interpolation, copied from WindDataManager.lastTime; it is also compared with
    * the clock to trigger a refresh.
    */
   public long lastUpdateTime;
   /**
    * Refresh period of 300000 ms, which is five minutes, for live data.
    */
   public final long refreshIntervalMs = 300000L;
   /**
    * Overwritten with the map center on every draw that gets past the projection checks, and also
    * by setLocation.
    */
   public final GeoPoint currentLocation;
   public int zoomLevel;
   /**
    * Zoom seen on the previous frame; a change clears the speed grid counter.
    */
   public int lastZoom;

   /**
    * Sets up paints, path templates and empty sample lists, and reads the visibility settings
    * through getPrefs.
    */
   public WindCloudOverlay(FragmentActivity activity) {
      super(activity);
      // The local red bold paint is configured here but is not stored in a field.
      Paint paint = new Paint();
      this.outlinePaint.setColor(Color.BLACK);
      this.outlinePaint.setAlpha(200);
      this.outlinePaint.setAntiAlias(true);
      this.outlinePaint.setStyle(Paint.Style.STROKE);
      this.outlinePaint.setStrokeWidth(2.0F);
      this.outlinePaint.setTextSize(12.0F);
      paint.setColor(Color.RED);
      paint.setStrokeWidth(2.0F);
      paint.setTextSize((float) activity.getResources().getDimensionPixelSize(R.dimen.windFontSize));
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      this.highlightPaint.setStyle(Paint.Style.STROKE);
      this.highlightPaint.setColor(Color.RED);
      this.highlightPaint.setAlpha(80);
      this.highlightPaint.setStrokeWidth(4.0F);
      this.lastGeoCenter = new GeoPoint(0, 0);
      this.currentLocation = new GeoPoint(0, 0);
      // Resources.getSystem() supplies the display density, so the size scales with the screen
      // rather than with the activity's configuration.
      this.iconSize = (int)(30.0F * Resources.getSystem().getDisplayMetrics().density);
      this.lastZoom = 0;
      this.cloudSamples = new ArrayList();
      this.windSamples = new ArrayList();
      this.cloudCount = 0;
      this.cloudPointCount = 0;
      this.windPointCount = 0;
      // Called before the paths are built; getPrefs only reads settings and manager state.
      this.getPrefs();
      this.smallArrowPath = new Path();
      // The triangle is closed back to the origin, so a later lineTo in drawArrow starts its shaft
      // at the tip.
      this.smallArrowPath.moveTo(0.0F, 0.0F);
      this.smallArrowPath.lineTo(8.0F, 16.0F);
      this.smallArrowPath.lineTo(-8.0F, 16.0F);
      this.smallArrowPath.lineTo(0.0F, 0.0F);
      this.barbPath = new Path();
      this.barbPath.moveTo(0.0F, 0.0F);
      this.barbPath.lineTo(15.0F, 30.0F);
      this.barbPath.lineTo(8.0F, 30.0F);
      this.barbPath.lineTo(8.0F, 60.0F);
      this.barbPath.lineTo(-8.0F, 60.0F);
      this.barbPath.lineTo(-8.0F, 30.0F);
      this.barbPath.lineTo(-15.0F, 30.0F);
      this.barbPath.lineTo(0.0F, 0.0F);
      this.scratchPath = new Path();
   }

   /**
    * Runs only when the overlay is enabled, the center mode is 0 and the map mode is 0 or 17. It
    * draws the observation layer, the speed grid and the direction grid in that order. Any early
    * return skips clearing the manager's update flags at the end.
    */
   @Override
   public final void draw(Canvas canvas, View view) {
      if (this.enabled) {
         if (MapFragmentBase.centerMode == 0) {
            if (MapFragmentBase.getMapMode() == 0 || MapFragmentBase.getMapMode() == 17) {
               if (view instanceof MapView) {
                  MapView mapView = (MapView) view;
                  // A map view in mode 2 gets no wind layer at all.
                  if (mapView.viewMode == 2) {
                     return;
                  }
               }

               MapProjection projection = MapFragmentBase.getMapProjection();
               if (projection != null) {
                  // A projection with zero map height cannot place points, so the frame is
                  // skipped.
                  if (projection.getMapHeight() == 0) {
                     return;
                  }

                  Point screenSize = AFTrack.mapFragment.getScreenSize();
                  // Drawing goes ahead unless both screen dimensions are zero.
                  if (screenSize.x != 0 || screenSize.y != 0) {
                     this.zoomLevel = MapFragmentBase.getTileZoom();
                     // Grid screen positions depend on zoom, so a zoom change clears the speed
                     // grid counter, which forces that grid to be rebuilt later in this frame.
                     if (this.zoomLevel != this.lastZoom) {
                        this.cloudPointCount = 0;
                        this.lastZoom = this.zoomLevel;
                     }

                     GeoPoint mapCenter = MapFragmentBase.getMapCenter();
                     this.currentLocation.copyFrom(mapCenter);
                     // The cursor point is reused as the output object; if the projection gives
                     // null, nothing below is drawn and the update flags stay set.
                     this.cursorPoint = projection.geoToPointInto(new GeoPoint(AFTrack.getMapSettings()), this.zoomLevel, screenSize, this.cursorPoint);
                     if (this.cursorPoint != null) {
                        if (this.cloudVisible && WindDataManager.frameListener != null) {
                           GeoPoint lastCenter = this.lastGeoCenter;
                           // Integer division by 10 compares the E6 coordinates at 1e-5 degree
                           // resolution. For example, 52123456 and 52123459 both give 5212345, so
                           // that move sends nothing.
                           if (!(mapCenter.latE6 / 10 == lastCenter.latE6 / 10 && mapCenter.lonE6 / 10 == lastCenter.lonE6 / 10)) {
                              this.lastGeoCenter.copyFrom(mapCenter);
                              double latitude = mapCenter.latE6;
                              latitude /= 1000000.0;
                              double longitude = mapCenter.lonE6;
                              longitude /= 1000000.0;
                              if (WindDataManager.frameListener != null) {
                                 // Five decimals match the resolution used above: latE6 52123456
                                 // gives 52.123456, which is formatted as "geo:52.12346:...".
                                 String geoParameter = String.format(Locale.US, "geo:%.5f:%.5f", latitude, longitude);
                                 WindDataManager.frameListener.setParameter(geoParameter);
                              }
                           }
                        }

                        // The observation cache is drawn only when cloud data is not active and is
                        // not being used as AIS.
                        if (this.cloudVisible && !WindDataManager.cloudActive && !WindDataManager.cloudUseAsAis) {
                           this.trackPoints = WindDataManager.cloudCache;
                           this.outlinePaint.setColor(Color.BLACK);
                           this.useColorScale = WindDataManager.cloudUseColor;
                           // The points are projected again only when the cache size differs from
                           // the last projected count. The first value in iteration order becomes
                           // the reference point.
                           if (this.cloudCount != this.trackPoints.size()) {
                              this.cloudCount = 0;

                              for (TrackPoint2 trackPoint : (Collection<TrackPoint2>) this.trackPoints.values()) {
                                 // The existing screen point object of each track point is reused
                                 // as the output of the projection.
                                 trackPoint.screenPoint = projection.coordsToPoint(trackPoint.longitude, trackPoint.latitude, this.zoomLevel, screenSize, trackPoint.screenPoint);
                                 if (this.cloudCount == 0) {
                                    this.firstTrackPoint = trackPoint;
                                 }

                                 ++this.cloudCount;
                              }
                           }

                           // An empty cache, or one never projected, ends the whole draw,
                           // including the grid layers below.
                           if (this.cloudCount == 0 || this.trackPoints.size() == 0) {
                              return;
                           }

                           // The first cache entry is projected again at the current view. The
                           // difference from its stored screen point is how far the map moved
                           // since the stored points were computed.
                           this.anchorPoint = projection.coordsToPoint(((TrackPoint2) this.trackPoints.firstEntry().getValue()).longitude, ((TrackPoint2) this.trackPoints.firstEntry().getValue()).latitude, this.zoomLevel, screenSize, this.anchorPoint);
                           Point anchor = this.anchorPoint;
                           Point firstScreenPoint = this.firstTrackPoint.screenPoint;
                           Point offset = new Point(anchor.x - firstScreenPoint.x, anchor.y - firstScreenPoint.y);

                           for (TrackPoint2 trackPoint : (Collection<TrackPoint2>) this.trackPoints.values()) {
                              Point screenPoint = trackPoint.screenPoint;
                              // A point with no screen position ends the whole draw.
                              if (screenPoint == null) {
                                 return;
                              }

                              // The stored screen point is shifted in place, so after this loop
                              // the reference point matches the anchor and the next frame's offset
                              // covers only new movement.
                              screenPoint.offset(offset.x, offset.y);
                              if (this.useColorScale) {
                                 // toBeaufort turns the speed into an index into the
                                 // CompassOverlay color table.
                                 int beaufort = (int) GeoFormat.toBeaufort(trackPoint.speed);
                                 this.outlinePaint.setColor(CompassOverlay.colors[beaufort]);
                              }

                              if (trackPoint.speed > 0.0) {
                                 CompassOverlay.drawWindBarb(canvas, screenPoint.x, screenPoint.y, this.iconSize, (float) trackPoint.distance, GeoFormat.knotsToMs(trackPoint.speed), this.outlinePaint);
                              }

                              // Every observation gets a 3 px dot, whether or not a barb was drawn
                              // for it.
                              canvas.drawCircle((float) screenPoint.x, screenPoint.y, 3.0F, this.outlinePaint);
                           }
                        }

                        // The speed grid needs gribVisible, speed data available, and either cloud
                        // data active or live updating.
                        if (this.gribVisible && WindDataManager.hasWindSpeed && (WindDataManager.cloudActive || WindDataManager.updating)) {
                           this.outlinePaint.setColor(Color.BLACK);
                           this.useColorScale = WindDataManager.gribLoaded;
                           this.cachedBounds = AFTrack.mapFragment.getVisibleRect().fillDegrees(this.cachedBounds);
                           // Data type 10 supplies the speed field; without it the draw ends here.
                           PluginWindData speedData = WindDataManager.getWindData(10);
                           if (speedData == null) {
                              return;
                           }

                           GridBounds speedBounds = speedData.bounds;
                           Rect clipBounds = canvas.getClipBounds();
                           int sizeX = speedData.sizeX;
                           int sizeY = speedData.sizeY;
                           // rebuild the sample grid after a reset or when new data times were loaded
                           if (this.cloudPointCount == 0 || WindDataManager.timesLoaded) {
                              this.cloudSamples.clear();
                              this.cloudPointCount = 0;
                              this.needsReload = true;
                              // Starting 1000 px off-screen makes the first row and the first
                              // sample pass the spacing test unless they happen to project near
                              // that point.
                              Point lastRowPoint = new Point(-1000, -1000);
                              Point lastSamplePoint = new Point(-1000, -1000);
                              Point gridPoint = null;

                              for (int row = 0; row < sizeY; ++row) {
                                 // Each row moves along longitude by the step stored in
                                 // windDirection on the data object.
                                 double rowOffset = speedData.windDirection * row;
                                 double longitude = speedData.longitude + rowOffset;
                                 double latitude = speedData.bounds.minLat;
                                 if (latitude > 180.0) {
                                    latitude -= 360.0;
                                 }

                                 gridPoint = projection.coordsToPoint(latitude, longitude, this.zoomLevel, screenSize, gridPoint);
                                 int dx = gridPoint.x - lastRowPoint.x;
                                 int dy = gridPoint.y - lastRowPoint.y;
                                 // keep rows at least 120 px apart on screen
                                 if (dy * dy + dx * dx >= 14400) {
                                    lastRowPoint.set(gridPoint.x, gridPoint.y);

                                    for (int column = 0; column < sizeX; ++column) {
                                       double columnOffset = speedData.windSpeed * column;
                                       double columnLatitude = speedData.bounds.minLat + columnOffset;
                                       gridPoint = projection.coordsToPoint(columnLatitude, longitude, this.zoomLevel, screenSize, gridPoint);
                                       // A sample is kept only if it is inside the canvas clip and
                                       // inside the data bounds. Spacing is measured from the last
                                       // kept sample of any row, because lastSamplePoint is not
                                       // reset between rows.
                                       if (clipBounds.contains(gridPoint.x, gridPoint.y) && speedBounds.contains(columnLatitude, longitude)) {
                                          int sampleDx = gridPoint.x - lastSamplePoint.x;
                                          int sampleDy = gridPoint.y - lastSamplePoint.y;
                                          if (sampleDy * sampleDy + sampleDx * sampleDx >= 14400) {
                                             lastSamplePoint.set(gridPoint.x, gridPoint.y);
                                             BoatMarker sample = new BoatMarker();
                                             sample.longitude = longitude;
                                             sample.latitude = columnLatitude;
                                             sample.screenPoint = new Point(gridPoint.x, gridPoint.y);
                                             this.cloudSamples.add(sample);
                                             if (this.cloudPointCount == 0) {
                                                this.firstCloudSample = sample;
                                             }

                                             ++this.cloudPointCount;
                                          }
                                       }
                                    }
                                 }
                              }

                              // The count is cleared after building so that the interpolation step
                              // below sets it to the number of samples that actually received
                              // values.
                              this.cloudPointCount = 0;
                           }

                           // Values are interpolated after a rebuild or when the manager reports
                           // new data; a live source uses the live interpolation.
                           if (this.needsReload || WindDataManager.hasUpdates) {
                              if (WindDataManager.hasWindSpeed) {
                                 this.needsReload = false;
                                 this.cloudPointCount = 0;
                                 this.lastUpdateTime = WindDataManager.lastTime;

                                 for (BoatMarker sample : (ArrayList<BoatMarker>) this.cloudSamples) {
                                    try {
                                       if (WindDataManager.updating) {
                                          this.overlayValues = FileUtils.interpolateWindLive(speedData, this.lastUpdateTime, sample.latitude, sample.longitude, this.overlayValues);
                                       } else {
                                          this.overlayValues = FileUtils.interpolateWind(speedData, this.lastUpdateTime, sample.latitude, sample.longitude, this.overlayValues);
                                       }

                                       float[] values = this.overlayValues;
                                       sample.direction = values[0];
                                       sample.speed = (double) values[1];
                                       ++this.cloudPointCount;
                                    } catch (Exception exception) {
                                       Log2.i("WndCloudOverlay", "Error: " + exception);
                                       break;
                                    }
                                 }
                              }
                           }

                           // With no samples in view the draw ends here, before the direction grid
                           // is handled.
                           if (this.cloudSamples.size() == 0) {
                              return;
                           }

                           // As with the observations, the first sample is projected again and its
                           // stored point is subtracted, which gives the pan offset applied to
                           // every sample.
                           this.anchorPoint = projection.coordsToPoint(((BoatMarker) this.cloudSamples.get(0)).latitude, ((BoatMarker) this.cloudSamples.get(0)).longitude, this.zoomLevel, screenSize, this.anchorPoint);
                           Point anchor = this.anchorPoint;
                           Point firstSamplePoint = this.firstCloudSample.screenPoint;
                           Point offset = new Point(anchor.x - firstSamplePoint.x, anchor.y - firstSamplePoint.y);
                           int drawnCount = 0;

                           for (BoatMarker sample : (ArrayList<BoatMarker>) this.cloudSamples) {
                              sample.screenPoint.offset(offset.x, offset.y);
                              Point samplePoint = sample.screenPoint;
                              // 9.9999E24F marks a sample without data
                              if (clipBounds.contains(samplePoint.x, samplePoint.y) && sample.direction != 9.9999E24F) {
                                 if (this.useColorScale) {
                                    this.outlinePaint.setColor(FileUtils.windColors[(int) GeoFormat.toBeaufort(sample.speed)]);
                                 }

                                 double speed = sample.speed;
                                 if (speed > 0.0) {
                                    CompassOverlay.drawWindBarb(canvas, samplePoint.x, samplePoint.y, this.iconSize, sample.direction, speed, this.outlinePaint);
                                 } else {
                                    // Calm samples, with a speed of 0 or less, are drawn as a 3 px
                                    // dot instead of a barb.
                                    canvas.drawCircle((float) samplePoint.x, (float) samplePoint.y, 3.0F, this.outlinePaint);
                                 }

                                 ++drawnCount;
                              }
                           }

                           // A mismatch, for example 40 interpolated samples but 35 drawn after a
                           // pan, clears the counter so the grid is rebuilt on the next draw.
                           if (drawnCount != this.cloudPointCount) {
                              this.cloudPointCount = 0;
                           }

                           // While updating live and not in cloud mode, a new fetch is requested
                           // once more than five minutes have passed since lastUpdateTime.
                           if (!WindDataManager.cloudActive && WindDataManager.updating && System.currentTimeMillis() - this.lastUpdateTime > this.refreshIntervalMs) {
                              long now = WindDataManager.lastTime = System.currentTimeMillis();
                              WindDataManager.timeIndex = -1;
                              if (WindDataManager.ready) {
                                 PluginOverlayConnection connection = WindDataManager.stepListener;
                                 if (connection != null) {
                                    // Both availability flags are cleared before the request goes
                                    // out, so neither grid branch draws until the manager marks
                                    // the data available again.
                                    WindDataManager.hasWindSpeed = false;
                                    WindDataManager.hasWindDir = false;
                                    connection.sendSensorValue(now, "de.sampledev.aftrack.overlay.grib.data.update");
                                    WindDataManager.hasUpdates = true;
                                 }
                              }
                           }
                        }

                        // The second grid needs direction data, and the data type is chosen in
                        // this order: wind visible gives type 11, cloud visible gives 12, and
                        // cloudDirty gives 15.
                        if (this.gribVisible && WindDataManager.hasWindDir && (WindDataManager.cloudActive || WindDataManager.updating)) {
                           this.cachedBounds = AFTrack.mapFragment.getVisibleRect().fillDegrees(this.cachedBounds);
                           PluginWindData windData;
                           if (WindDataManager.windVisible) {
                              windData = WindDataManager.getWindData(11);
                           } else if (WindDataManager.cloudVisible) {
                              windData = WindDataManager.getWindData(12);
                           } else if (WindDataManager.cloudDirty) {
                              windData = WindDataManager.getWindData(15);
                           } else {
                              windData = null;
                           }

                           if (windData == null) {
                              return;
                           }

                           GridBounds windBounds = windData.bounds;
                           Rect clipBounds = canvas.getClipBounds();
                           int sizeX = windData.sizeX;
                           int sizeY = windData.sizeY;
                           // This rebuild matches the speed grid, except that the spacing is 100
                           // px (10000 squared) and the row start uses minLat without adjusting
                           // longitudes above 180.
                           if (this.windPointCount == 0 || WindDataManager.timesLoaded) {
                              this.windSamples.clear();
                              this.windPointCount = 0;
                              this.needsReload = true;
                              Point lastRowPoint = new Point(-1000, -1000);
                              Point lastSamplePoint = new Point(-1000, -1000);
                              Point gridPoint = null;

                              for (int row = 0; row < sizeY; ++row) {
                                 double rowOffset = windData.windDirection * row;
                                 double longitude = windData.longitude + rowOffset;
                                 gridPoint = projection.coordsToPoint(windData.bounds.minLat, longitude, this.zoomLevel, screenSize, gridPoint);
                                 int dx = gridPoint.x - lastRowPoint.x;
                                 int dy = gridPoint.y - lastRowPoint.y;
                                 // keep rows at least 100 px apart on screen
                                 if (dy * dy + dx * dx >= 10000) {
                                    lastRowPoint.set(gridPoint.x, gridPoint.y);

                                    for (int column = 0; column < sizeX; ++column) {
                                       double columnOffset = windData.windSpeed * column;
                                       double columnLatitude = windData.bounds.minLat + columnOffset;
                                       gridPoint = projection.coordsToPoint(columnLatitude, longitude, this.zoomLevel, screenSize, gridPoint);
                                       if (clipBounds.contains(gridPoint.x, gridPoint.y) && windBounds.contains(columnLatitude, longitude)) {
                                          int sampleDx = gridPoint.x - lastSamplePoint.x;
                                          int sampleDy = gridPoint.y - lastSamplePoint.y;
                                          if (sampleDy * sampleDy + sampleDx * sampleDx >= 10000) {
                                             lastSamplePoint.set(gridPoint.x, gridPoint.y);
                                             BoatMarker sample = new BoatMarker();
                                             sample.longitude = longitude;
                                             sample.latitude = columnLatitude;
                                             sample.screenPoint = new Point(gridPoint.x, gridPoint.y);
                                             this.windSamples.add(sample);
                                             if (this.windPointCount == 0) {
                                                this.firstWindBarb = sample;
                                             }

                                             ++this.windPointCount;
                                          }
                                       }
                                    }
                                 }
                              }

                              this.windPointCount = 0;
                           }

                           // For type 11 the pair holds direction and speed, and a null result
                           // skips only that sample. For types 12 and 15 a single scalar is stored
                           // in direction and the speed is set to 0.
                           if ((this.needsReload || WindDataManager.hasUpdates) && WindDataManager.hasWindDir) {
                              this.needsReload = false;
                              this.windPointCount = 0;
                              this.lastUpdateTime = WindDataManager.lastTime;

                              for (BoatMarker sample : (ArrayList<BoatMarker>) this.windSamples) {
                                 try {
                                    int type = windData.dataType;
                                    if (type == 11) {
                                       if (WindDataManager.updating) {
                                          this.overlayValues = FileUtils.interpolateWindLive(windData, this.lastUpdateTime, sample.latitude, sample.longitude, this.overlayValues);
                                       } else {
                                          this.overlayValues = FileUtils.interpolateWind(windData, this.lastUpdateTime, sample.latitude, sample.longitude, this.overlayValues);
                                       }

                                       // The continue skips the increment, so a sample with no
                                       // values is left out of windPointCount.
                                       if (this.overlayValues == null) {
                                          continue;
                                       }

                                       float[] values = this.overlayValues;
                                       sample.direction = values[0];
                                       sample.speed = (double) values[1];
                                    } else if (type == 12 || type == 15) {
                                       float value = (float) (WindDataManager.updating ? FileUtils.interpolateValueLive(windData, this.lastUpdateTime, sample.latitude, sample.longitude) : FileUtils.interpolateValue(windData, this.lastUpdateTime, sample.latitude, sample.longitude));
                                       sample.direction = value;
                                       sample.speed = 0.0;
                                    }

                                    ++this.windPointCount;
                                 } catch (Exception exception) {
                                    Log2.i("WindCloudOverlay", "Error: " + exception);
                                    break;
                                 }
                              }
                           }

                           if (this.windSamples.size() == 0) {
                              return;
                           }

                           this.anchorPoint = projection.coordsToPoint(((BoatMarker) this.windSamples.get(0)).latitude, ((BoatMarker) this.windSamples.get(0)).longitude, this.zoomLevel, screenSize, this.anchorPoint);
                           Point anchor = this.anchorPoint;
                           Point firstBarbPoint = this.firstWindBarb.screenPoint;
                           Point offset = new Point(anchor.x - firstBarbPoint.x, anchor.y - firstBarbPoint.y);
                           // The bitmap is the size of the view, and the same rectangle is used as
                           // source and destination, so the arrows are copied to the canvas at
                           // 1:1.
                           Rect viewRect = new Rect(0, 0, view.getWidth() - 1, view.getHeight() - 1);
                           Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                           Canvas bitmapCanvas = new Canvas(bitmap);
                           int drawnCount = 0;

                           for (BoatMarker sample : (ArrayList<BoatMarker>) this.windSamples) {
                              sample.screenPoint.offset(offset.x, offset.y);
                              Point samplePoint = sample.screenPoint;
                              if (clipBounds.contains(samplePoint.x, samplePoint.y) && sample.direction != 9.9999E24F) {
                                 // Colors apply only to type 11; other types are drawn with the
                                 // fixed paint in drawArrow.
                                 if (this.useColorScale && windData.dataType == 11) {
                                    this.outlinePaint.setColor(FileUtils.windColors[(int) GeoFormat.toBeaufort(sample.speed)]);
                                 }

                                 int type = windData.dataType;
                                 if (type == 11) {
                                    double speed = sample.speed;
                                    if (speed > 0.0) {
                                       this.drawArrow(bitmapCanvas, sample.screenPoint, sample.direction, (float) speed, type);
                                    } else {
                                       bitmapCanvas.drawCircle((float) samplePoint.x, (float) samplePoint.y, 3.0F, this.outlinePaint);
                                    }
                                 } else {
                                    // For types 12 and 15 the scalar value is passed as the
                                    // rotation angle of the broad arrow.
                                    this.drawArrow(bitmapCanvas, sample.screenPoint, sample.direction, (float) sample.speed, type);
                                 }

                                 ++drawnCount;
                              }
                           }

                           canvas.drawBitmap(bitmap, viewRect, viewRect, null);
                           // As with the speed grid, a drawn count that differs from the
                           // interpolated count forces the grid to be rebuilt on the next frame.
                           if (drawnCount != this.windPointCount) {
                              this.windPointCount = 0;
                           }
                        }

                        // These flags are cleared only on a frame that reaches this point; every
                        // earlier return leaves them set for the next draw.
                        WindDataManager.hasUpdates = false;
                        WindDataManager.timesLoaded = false;
                     }
                  }
               }
            }
         } else {
            // Leaving center mode 0 clears both grid counters, so both grids are rebuilt once
            // drawing resumes.
            this.cloudPointCount = 0;
            this.windPointCount = 0;
         }
      }
   }

   /**
    * Copies a template into the scratch path, then rotates it by direction plus 180 degrees about
    * its own center and moves that center onto the point. It draws with highlightPaint, which is
    * red at alpha 80.
    */
   public final void drawArrow(Canvas canvas, Point point, float direction, float speed, int dataType) {
      Path pathToDraw = this.scratchPath;
      if (dataType == 11) {
         pathToDraw.set(this.smallArrowPath);

         // the arrow shaft grows with the speed
         float additionalHeight = speed * 10.0F;
         pathToDraw.lineTo(0, 30F + additionalHeight);
      } else pathToDraw.set(this.barbPath);
      RectF bounds = new RectF();
      Matrix matrix = new Matrix();
      // The bounds are measured before the rotation; rotating about their center keeps that center
      // fixed, so the later offset centers the arrow on the point.
      pathToDraw.computeBounds(bounds, true);
      matrix.postRotate(direction + 180.0F, bounds.centerX(), bounds.centerY());
      pathToDraw.transform(matrix);
      pathToDraw.offset((float) point.x - bounds.centerX(), (float) point.y - bounds.centerY());
      canvas.drawPath(pathToDraw, this.highlightPaint);
   }

   @Override
   public final void setStartIndex(int index) {
      this.cloudCount = 0;
      this.cloudPointCount = 0;
      this.windPointCount = 0;
   }

   @Override
   public final void release() {
   }

   @Override
   public void getPrefs() {
      Context context = AFTrack.getAppContext();
      String scanDir = MapPrefs.scanDir;
      this.gribVisible = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("windgriboverlayvisible", false);
      this.cloudVisible = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("windcloudoverlayvisible", false);
      this.enabled = this.gribVisible || this.cloudVisible;
      MapPrefs.getWindSpeedUnit(AFTrack.getAppContext());
      this.useColorScale = WindDataManager.gribLoaded;
   }

   @Override
   public void setRotation(float rotation) {
   }

   /**
    * The value is copied into the existing GeoPoint; draw replaces it with the map center on its
    * next pass.
    */
   public void setLocation(GeoPoint location) {
      this.currentLocation.copyFrom(location);
   }
}
