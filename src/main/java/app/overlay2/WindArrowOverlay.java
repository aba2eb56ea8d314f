/*
 * Map overlay that draws a wind box near the bottom-right screen corner: a rounded frame, a
 * circle, a direction figure and a speed label. Each draw picks a position and wind values from
 * the source in WeatherState.windType. The source is a fetched station report, values from the map
 * settings, or plugin grid data interpolated at the map centre. For station weather, a new request
 * is sent when the position moved far or the data aged. Touches inside the last drawn frame notify
 * the selection listener, and getPrefs sets visibility, the speed unit and the source.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;
import de.dortetia.aftrack.prefs.MapPrefs;

import app.tile.PlatformCompat;
import app.track.GpsTracker;
import app.track.RouteManager;
import app.track.WindDataManager;
import app.ui2.MapDialogHandler;

import app.log.GeoFormat;
import app.log.GeoPoint;

import weather.StationInfo;
import weather.WeatherState;

import map.projection.MapProjection;

import app.files.FileUtils;

import util.TileMath;

import java.util.ArrayList;

public final class WindArrowOverlay extends OverlayBase {
    /**
     * Loaded from preferences. When false, draw does nothing, and touches inside the old frame are
     * still consumed but the listener is not called.
     */
    public boolean enabled = true;
    public MapDialogHandler listener;
    public final Paint arrowPaint;
    public final Paint circlePaint;
    public final Paint textPaint;
    /**
     * Frame width in pixels, with the frame 1.5 times as tall. The constructor sets it to 50 dp,
     * and draw widens it to fit the speed label.
     */
    public float radius = 50.0f;
    /**
     * Frame rectangle from the last draw, used to hit-test touches; it is empty before the first
     * draw.
     */
    public final RectF bounds = new RectF();
    /**
     * Station data older than 300000 ms (five minutes) triggers a new request.
     */
    public final long staleAfterMs = 5 * 60 * 1000L;
    /**
     * Moving more than 50000, as measured by distanceTo, from the reference point triggers a
     * refresh.
     */
    public final int moveThresholdMeters = 50 * 1000;
    /**
     * Minimum time between TileMath.updatePosition calls while settings are open, unless the
     * position moved beyond the threshold.
     */
    public final long updateIntervalMs = 60 * 1000L;
    /**
     * Position of the last weather refresh, compared with currentPoint to detect movement.
     */
    public final GeoPoint lastFix;
    /**
     * Position last passed to TileMath.updatePosition.
     */
    public final GeoPoint trailPoint;
    /**
     * Position the wind is shown for, set again on each draw according to the source.
     */
    public final GeoPoint currentPoint;
    public final Bitmap arrowBitmap;
    public final int bitmapWidth;
    public final int bitmapHeight;
    /**
     * Direction in degrees, clockwise from screen up: 0 points up and 90 points right, as the
     * sin/cos terms in draw give.
     */
    public int bearingDeg = 0;
    public double speed = 0;
    /**
     * Speed unit preference, handed to the label formatter.
     */
    public int decimals = 3;
    /**
     * True on the station-weather path and false for sources 3 and 4. At the start of draw it
     * still holds the previous frame's value.
     */
    public boolean followGps = true;
    /**
     * Zero until the first draw, which uses it once to set the arrow stroke width.
     */
    public float baseRadius = 0f;
    /**
     * Buffer reused across interpolateWind calls; index 0 is direction and index 1 is speed.
     */
    public float[] lastWindFields = null;
    /**
     * Rotation from setRotation, in whole degrees. draw rotates the canvas by 360 minus this, and
     * source 3 may add it to the bearing.
     */
    public int rotationDeg = 0;
    public long lastFixTime = 0;
    /**
     * When true, draw shows the bitmap and one line instead of the four-line figure.
     */
    public boolean useSpeedHeading;

    public WindArrowOverlay(FragmentActivity fragmentActivity, MapDialogHandler selectionListener) {
        super(fragmentActivity);

        new Paint();
        this.arrowPaint = new Paint();
        this.circlePaint = new Paint();
        this.textPaint = new Paint();
        new ArrayList<>();

        // Color.RED is opaque; setAlpha then lowers the alpha to 200.
        this.arrowPaint.setColor(Color.RED);
        this.arrowPaint.setAlpha(200);
        this.arrowPaint.setAntiAlias(true);
        this.arrowPaint.setStyle(Paint.Style.STROKE);
        this.arrowPaint.setStrokeWidth(3.0f);
        this.arrowPaint.setTextSize(12.0f);

        this.circlePaint.setColor(Color.RED);
        this.circlePaint.setAlpha(200);
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setStrokeWidth(3.0f);
        this.circlePaint.setTextSize(12.0f);

        this.textPaint.setColor(Color.RED);
        this.textPaint.setStrokeWidth(2.0f);
        this.textPaint.setTextSize(fragmentActivity.getResources().getDimensionPixelSize(R.dimen.windFontSize));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface defaultBold = Typeface.DEFAULT_BOLD;
        this.textPaint.setTypeface(defaultBold);
        this.listener = selectionListener;

        // For example, with a display density of 2.0 the frame is 100 px wide.
        this.radius = 50.0f * fragmentActivity.getResources().getDisplayMetrics().density;

        this.lastFix = new GeoPoint(0, 0);
        this.trailPoint = new GeoPoint(0, 0);
        this.currentPoint = new GeoPoint(0, 0);

        // The bitmap size is fixed here, so a later widening of radius in draw does not resize it.
        this.arrowBitmap = createBitmap(fragmentActivity.getResources().getDrawable(R.drawable.boot), this.radius);
        this.listener = selectionListener;
        this.bitmapWidth = this.arrowBitmap.getWidth();
        this.bitmapHeight = this.arrowBitmap.getHeight();
    }

    /**
     * Returns a BitmapDrawable's own bitmap at its native size. Otherwise it renders the drawable
     * into a new square bitmap with sides of radius pixels, or into a 1×1 bitmap when the drawable
     * has no intrinsic size.
     */
    private static Bitmap createBitmap(Drawable drawable, float radius) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // The cast truncates, so a radius of 137.5 gives a 137 px square.
            bitmap = Bitmap.createBitmap((int)radius, (int)radius, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public final void release() {
    }

    /**
     * Consumes a finger-up inside the frame and calls the listener with 1 only when enabled. Other
     * actions and touches outside the frame pass through. Nothing is handled while input is
     * blocked or the map is not in mode 0.
     */
    @Override
    public final boolean onTouchDown(MotionEvent event) {
        String trackName = AFTrack.currentTrackName;
        if (MapFragmentBase.inputBlocked) {
            return false;
        }
        if (MapFragmentBase.getMapMode() != 0) {
            return false;
        }

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        // Masking with 0xFF drops the pointer-index bits, so action 1 matches the up event for any
        // pointer.
        int action = event.getAction() & 0xFF;

        if (action == 1) {
            if (bounds.contains(eventX, eventY)) {
                if (listener != null && enabled) {
                    listener.select(1L);
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same checks as onTouchDown, but for any tap and without looking at the action.
     */
    @Override
    public final boolean onTapEvent(MotionEvent event, MapFragmentBase mapView) {
        String trackName = AFTrack.currentTrackName;
        if (MapFragmentBase.inputBlocked) {
            return false;
        }
        if (MapFragmentBase.getMapMode() != 0) {
            return false;
        }

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        if (bounds.contains(eventX, eventY)) {
            if (listener != null && enabled) {
                listener.select(1L);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void getPrefs() {
        Context context = this.context;
        enabled = MapPrefs.isWindVisible(context);
        decimals = MapPrefs.getWindSpeedUnit(context);
        // The source is written into the shared WeatherState.windType, which draw may later switch
        // to 3.
        WeatherState.windType = PreferenceManager.getDefaultSharedPreferences(context).getInt("windtype", 0);
    }

    public void setColor(int color) {
    }

    /**
     * Each early return leaves the canvas untouched. The position must be chosen before the
     * refresh test, because that test measures movement from currentPoint.
     */
    @Override
    public final void draw(Canvas canvas, View mapView) {
        if (!enabled) {
            return;
        }

        if (MapFragmentBase.centerMode != 0) {
            return;
        }

        // Outside map mode 0, the box is drawn only while RouteManager.keepScreenOn is set.
        if (MapFragmentBase.getMapMode() != 0) {
            if (!RouteManager.keepScreenOn) {
                return;
            }
        }

        // Mode 17 suppresses the box even when keepScreenOn is set.
        if (MapFragmentBase.getMapMode() == 17) {
            return;
        }

        if (mapView instanceof MapView && ((MapView) mapView).viewMode == 2) {
            return;
        }

        MapFragmentBase instance = AFTrack.mapFragment;

        // Because followGps still holds the previous frame's value, sources 3 and 4 keep drawing
        // below zoom 7.
        if (MapFragmentBase.getTileZoom() < 7 && followGps) {
            return;
        }

        MapProjection projection = MapFragmentBase.getProjection();
        if (projection == null) {
            return;
        }

        if (projection.getMapHeight() == 0) {
            return;
        }

        // This runs once. The stroke becomes 1.5 px per 50 px of radius, so a radius of 100 gives
        // 3 px.
        if (baseRadius == 0.0f) {
            baseRadius = radius;
            float scale = baseRadius / 50.0f;
            arrowPaint.setStrokeWidth(1.5f * scale);
        }

        Point screenSize = instance.getScreenSize();
        if (screenSize.x == 0 && screenSize.y == 0) {
            return;
        }

        followGps = true;

        // Pick the position the wind is shown for, depending on the wind source
        int windSource = WeatherState.windType;
        // Source 0 follows the map centre and 1 follows the current location. Source 2 takes the
        // location only while its latitude is still zero, then stays put. Sources 3 and 4 take the
        // location and skip the station path.
        if (windSource == 0) {
            currentPoint.latE6 = MapFragmentBase.getMapCenter().latE6;
            currentPoint.lonE6 = MapFragmentBase.getMapCenter().lonE6;
        } else if (windSource == 1) {
            currentPoint.setFromLocation(AFTrack.getMapSettings());
        } else if (windSource == 2) {
            if (currentPoint.latE6 == 0) {
                currentPoint.setFromLocation(AFTrack.getMapSettings());
            }
        } else if (windSource == 3 || windSource == 4) {
            followGps = false;
            currentPoint.setFromLocation(AFTrack.getMapSettings());
        }

        if (followGps) {
            useSpeedHeading = false;

            long windAge = WeatherState.getLastUpdate();
            // A refresh is due when no data was ever received, when the point moved beyond the
            // threshold, or when the data is over five minutes old. The movement test is skipped
            // for source 2, whose point is fixed.
            boolean needsRefresh = windAge == 0
                    || WeatherState.windType != 2 && currentPoint.distanceTo(lastFix) > moveThresholdMeters
                    || System.currentTimeMillis() - WeatherState.getLastUpdate() > staleAfterMs;

            if (needsRefresh) {
                // The reference point is updated even if no request can be sent, so the movement
                // test restarts from here.
                lastFix.latE6 = currentPoint.latE6;
                lastFix.lonE6 = currentPoint.lonE6;

                // Only one request runs at a time, and only with network. With no data at all, the
                // source falls back to 3 and this frame draws nothing.
                if (!WeatherState.requestRunning && PlatformCompat.networkAvailable) {
                    WeatherState.requestWeather(
                        currentPoint.latE6 / 1000000.0,
                        currentPoint.lonE6 / 1000000.0
                    );
                } else if (WeatherState.getLastUpdate() == 0) {
                    WeatherState.windType = 3;
                    return;
                }
            }

            // Nothing is drawn until the first response arrives.
            if (WeatherState.getLastUpdate() == 0) {
                return;
            }

            StationInfo stationInfo = WeatherState.current;
            // A missing station report gives zero bearing and zero speed.
            bearingDeg = stationInfo != null ? stationInfo.windDirection : 0;
            speed = stationInfo == null ? 0.0f : stationInfo.windSpeed;
            WeatherState.getLastUpdate();

        } else if (WeatherState.windType == 3) {
            // Source 3 starts from the map settings' target bearing and speed, with negative speed
            // clamped to 0.
            bearingDeg = (int) AFTrack.getMapSettings().targetBearing;
            speed = AFTrack.getMapSettings().targetSpeed;
            if (speed < 0) {
                speed = 0;
            }
            useSpeedHeading = false;
            double currentSpeed = AFTrack.getMapSettings().getSpeed();
            AFTrack.getGpsTracker();
            // Above the tracker's speed threshold with a valid bearing, the bitmap form is used.
            // If satelliteCount is positive, the dilution and satelliteCount fields become bearing
            // and speed. Otherwise the target bearing is made relative to the current bearing, so
            // a target of 90 with a bearing of 30 gives 60.
            if (currentSpeed > GpsTracker.speedThreshold &&
                    AFTrack.getGpsTracker().hasBearing) {
                if (AFTrack.getMapSettings().satelliteCount > 0) {
                    bearingDeg = (int) AFTrack.getMapSettings().dilution;
                    speed = AFTrack.getMapSettings().satelliteCount;
                } else {
                    bearingDeg = (int) (bearingDeg - AFTrack.getMapSettings().getBearing());
                }
                useSpeedHeading = true;
            } else {
                // When slower, the map rotation is added, so a bearing of 90 with a rotation of 20
                // gives 110.
                if (rotationDeg != 0) {
                    bearingDeg += rotationDeg;
                }
            }
        } else {
            if (WeatherState.windType == 4) {
                // Source 4 interpolates the plugin data from getWindData(10) at the map centre and
                // the current time. Outside the data bounds, bearing and speed are zero. With no
                // data, or on any exception in this block, the previous values stay.
                useSpeedHeading = false;
                currentPoint.latE6 = MapFragmentBase.getMapCenter().latE6;
                currentPoint.lonE6 = MapFragmentBase.getMapCenter().lonE6;
                try {
                    PluginWindData windData = WindDataManager.getWindData(10);
                    if (windData != null) {
                        double lat = MapFragmentBase.getCenterLocation().getLatitude();
                        double lon = MapFragmentBase.getCenterLocation().getLongitude();
                        if (windData.bounds.contains(lat, lon)) {
                            lastWindFields = FileUtils.interpolateWind(windData, System.currentTimeMillis(),
                                    MapFragmentBase.getCenterLocation().getLatitude(),
                                    MapFragmentBase.getCenterLocation().getLongitude(), lastWindFields);
                            float wind_dir = lastWindFields[0];
                            float wind_speed = lastWindFields[1];
                            // Both values at 9.9999E24 mean there is no wind value at this point
                            if (wind_dir == 9.9999E24f && wind_speed == 9.9999E24f) {
                                bearingDeg = 0;
                                speed = 0;
                            } else {
                                bearingDeg = (int) wind_dir;
                                speed = wind_speed;
                            }
                        } else {
                            bearingDeg = 0;
                            speed = 0;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // The canvas turns around the screen centre, and the restore at the end undoes the
        // rotation.
        canvas.save();
        canvas.rotate(360 - rotationDeg, screenSize.x / 2, screenSize.y / 2);

        String speedText = GeoFormat.formatBeaufortWithUnit(speed, decimals);
        float textWidth = textPaint.measureText(speedText);

        // The frame widens to the label width plus 6 px and never narrows again, because radius
        // keeps the larger value.
        if (radius < textWidth) {
            radius = textWidth + 6;
        }

        // Here top holds the x coordinate and left holds the y coordinate, 2 px in from the right
        // and bottom edges. For example, a 1080×1920 screen with radius 100 gives top 978 and left
        // 1768.
        int top = screenSize.x = (int) (screenSize.x - 2 - radius);
        int left = screenSize.y = (int) (screenSize.y - 2 - 1.5 * (double) radius);
        // The frame is radius−2 wide and 1.5·radius−2 tall; with the example it spans 978..1076 by
        // 1768..1916.
        bounds.set(top, left, top + radius - 2.0f, left + radius * 1.5f - 2.0f);
        canvas.drawRoundRect(bounds, 5.0f, 5.0f, arrowPaint);

        // The circle sits in the upper square of the frame. With the example, its centre is (1028,
        // 1818), circleRadius is (100−6)/2 = 47, and halfCircleRadius is 23.
        int centerX = (int) ((float) top + radius / 2.0f);
        int centerY = (int) ((float) left + radius / 2.0f);
        int circleRadius = (int) ((radius - 6.0f) / 2.0f);
        int halfCircleRadius = circleRadius / 2;
        // While settings are open, the circle takes TileMath.statusColor. The position, either the
        // tracked location or the map centre, is sent to TileMath.updatePosition at most once per
        // interval unless it moved beyond the threshold.
        if (AFTrack.isSettingsOpen) {
            if (AFTrack.isTrackingEnabled) {
                currentPoint.setFromLocation(AFTrack.getMapSettings());
            } else {
                currentPoint.latE6 = MapFragmentBase.getMapCenter().latE6;
                currentPoint.lonE6 = MapFragmentBase.getMapCenter().lonE6;
            }

            long timeSinceLastFix = System.currentTimeMillis() - lastFixTime;

            if (timeSinceLastFix > updateIntervalMs || currentPoint.distanceTo(trailPoint) > moveThresholdMeters) {
                trailPoint.copyFrom(currentPoint);

                lastFixTime = System.currentTimeMillis();
                TileMath.updatePosition(currentPoint.getLatitude(), currentPoint.getLongitude(), currentPoint.altitude);
            }

            Paint activePaint = circlePaint;
            // This leaves circlePaint recolored for later frames too.
            activePaint.setColor(TileMath.statusColor);

            canvas.drawCircle(centerX, centerY, circleRadius, activePaint);
        } else {
            canvas.drawCircle(centerX, centerY, circleRadius, arrowPaint);
        }

        // The value is in degrees, and each branch converts it to radians itself.
        double bearingRad = (double) bearingDeg;
        int endX;
        int endY;
        int startX;
        int startY;
        if (!useSpeedHeading) {
            // Four lines are drawn: two from the centre at bearing ±30° with length 2·half, and
            // two from a tip at length half along the bearing to those same ends. With bearing 0,
            // centre (1028, 1818) and half 23, the tip is (1028, 1795) and the ends are (1051,
            // 1779) and (1005, 1779).
            int headArrowLength = 2 * halfCircleRadius;

            double tipAngle = (bearingRad * Math.PI) / 180.0;
            int tipX = centerX + (int) (1.0 * (halfCircleRadius * Math.sin(tipAngle)));
            int tipY = centerY - (int) (1.0 * (halfCircleRadius * Math.cos(tipAngle)));

            double cLeft = ((bearingRad + 30.0) / 180.0) * Math.PI;
            endX = centerX + (int) ((headArrowLength * Math.sin(cLeft)));
            endY = centerY - (int) ((headArrowLength * Math.cos(cLeft)));

            double cRight = ((bearingRad - 30.0) / 180.0) * Math.PI;
            startX = centerX + (int) ((headArrowLength * Math.sin(cRight)));
            startY = centerY - (int) ((headArrowLength * Math.cos(cRight)));

            canvas.drawLine(centerX, centerY, endX, endY, arrowPaint);
            canvas.drawLine(centerX, centerY, startX, startY, arrowPaint);
            canvas.drawLine(tipX, tipY, endX, endY, arrowPaint);
            canvas.drawLine(tipX, tipY, startX, startY, arrowPaint);
        } else {
            // The bitmap is centred on the circle at its own size, with one line of length 2·half
            // drawn along the bearing.
            int imgLeft = centerX - (bitmapWidth / 2);
            int imgTop = centerY - (bitmapHeight / 2);
            canvas.drawBitmap(arrowBitmap, imgLeft, imgTop, arrowPaint);

            int shipLength = halfCircleRadius * 2;

            double insideAngle = (bearingRad / 180.0) * Math.PI;
            int insideX = centerX + (int) ((shipLength * Math.sin(insideAngle)));
            int insideY = centerY - (int) ((shipLength * Math.cos(insideAngle)));

            canvas.drawLine(centerX, centerY, insideX, insideY, arrowPaint);
        }

        // The label baseline is left + 1.5·radius − 10; with the example, that is 1768 + 150 − 10
        // = 1908.
        canvas.drawText(speedText, (float) centerX, radius * 1.5f + (float) left - 10.0f, textPaint);
        canvas.restore();
    }

    public void setLocation(GeoPoint location) {
    }

    public void setPointerTyp(int typ) {
    }

    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        // The cast truncates, so a rotation of 12.7 is stored as 12.
        rotationDeg = (int) rotation;
    }

    @Override
    public final void setStartIndex(int startIndex) {
    }
}
