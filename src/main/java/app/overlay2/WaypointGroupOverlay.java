/*
 * Shows a rounded box near the bottom-right corner of the map with the special group's icon, the
 * number of its waypoints within radius, and the distance of the first waypoint after sorting.
 * getPrefs loads visibility, zoom limit, radius and decimals, then setSpecialWptGrp loads the
 * icon. draw recomputes the count and distance at most every 15 seconds. The box rectangle written
 * by draw is the one the touch handlers test, and a hit hands selectedId to the MapDialogHandler.
 */
package app.overlay2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.util.ArrayList;
import java.util.Collections;

import app.track.ExtendedLocation;
import app.track.TrackManager;
import app.track.GpsTracker;
import app.track.WaypointManager;
import app.track.Waypoint;
import app.track.WayGroup;
import app.ui2.MapDialogHandler;
import app.log.BitmapCache;
import app.log.GeoFormat;
import app.log.GeoPoint;
import coding.NodeComparator;
import map.projection.MapProjection;
import app.paths.AppPaths;
import app.files.FileUtils;

/**
 * This class implements an overlay that shows the number of waypoints of the
 * special waypoint group within the configured radius and the distance of the
 * first one.
 */
public final class WaypointGroupOverlay extends OverlayBase {

    public final Paint bgPaint;
    public final Paint textPaint;
    public int minZoom;
    public boolean visible;
    /**
     * The constructor scales this by display density, and draw widens it when the distance text
     * does not fit; it never shrinks again.
     */
    public float boxSize = 50;
    public final RectF box = new RectF();
    public MapDialogHandler listener;
    public int iconWidth,iconHeight;
    public Bitmap icon=null;
    public float radius;
    public double lastDistance=0;
    public int count=0;
    public int decimals=2;
    public int heading;
    public boolean hasSubtitle;
    public float strokeWidth=0;
    /**
     * A groupId of -1 means no group is set, which blocks drawing; a lastUpdate of 0 makes the
     * first eligible draw recompute at once.
     */
    public long groupId = -1, lastUpdate = 0;
    public long selectedId = -1;

    /**
     * Constructs an instance of this class.
     */
    public WaypointGroupOverlay(FragmentActivity ctx, MapDialogHandler listener) {
        super(ctx);
        heading = 0;
        bgPaint= new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setAlpha(200);
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setStrokeWidth(3);
        bgPaint.setTextSize(12);
        Paint circlePaint = new Paint();

        circlePaint.setColor(Color.RED);
        circlePaint.setAlpha(200);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setTextSize(12);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(2);
        float fontsize = ctx.getResources().getDimensionPixelSize(R.dimen.windFontSize);
        textPaint.setTextSize(fontsize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.listener = listener;
        final float scale = ctx.getResources().getDisplayMetrics().density;
        boxSize = 50 * scale;
        this.listener = listener;
        radius=5000;

    }

    @Override
    public void draw(Canvas canvas, View view) {
        if(!visible) return;
        // don't draw text in center mode
        if (MapFragmentBase.centerMode != 0) return;
        if (MapFragmentBase.getMapMode() == 17) return;
        if ((view instanceof MapView) && (((MapView) view).viewMode == 2)) return;
        if (groupId==-1) return;
        if (AFTrack.mapFragment.getTileZoom() < minZoom)
            return;
        MapProjection mapProjection = AFTrack.mapFragment.getProjection();
        if (mapProjection == null)
            return;
        if(mapProjection.getMapHeight()==0) return;

        // Runs only once, because strokeWidth becomes boxSize and is no longer zero; the
        // background stroke is boxSize/50*1.5, for example 3 for a 100-pixel box.
        if(strokeWidth==0) bgPaint.setStrokeWidth((strokeWidth=boxSize)/50*1.5f);
        Point screenPoint = AFTrack.mapFragment.getScreenSize();
        if (screenPoint.x == 0 && screenPoint.y == 0)
            return;

        // recalculate distance to special waypointgroup
        if (groupId != -1 && (System.currentTimeMillis() - lastUpdate) > 15000) {
            lastUpdate = System.currentTimeMillis();
            ArrayList<Waypoint> candidates = WaypointManager.groupWaypoints;
            if (candidates!=null && candidates.size() > 0) {
                ExtendedLocation pos = AFTrack.getMapSettings();
                count = 0;
                for (Waypoint wpt : candidates) {
                    // Here course receives the distance to the waypoint and distance receives the
                    // bearing, and the tests below read them that way.
                    wpt.course = TrackManager.distanceBetween(pos, wpt.toRoutePoint());
                    wpt.distance = TrackManager.bearingBetween(pos, wpt.toRoutePoint());
                    // while moving, push waypoints more than 90° off the heading outside the radius
                    if (AFTrack.getGpsTracker().speed > GpsTracker.speedThreshold && Math.abs(((AFTrack.getGpsTracker().headingFilter.getCircularMeanDegrees() - wpt.distance) % 360 + 540) % 360 - 180) > 90)
                        wpt.course += 100000;
                    // The heading test above computes ((heading - bearing) % 360 + 540) % 360 -
                    // 180, a signed angle in -180..179; for example, heading 10 and bearing 350
                    // give 20, so the waypoint is kept. A pushed waypoint gets 100000 added, which
                    // keeps it out of count unless radius exceeds that.
                    if (wpt.course < radius) {
                        count++;
                    }
                }
                // sort the candidates for having the target node first
                Collections.sort(WaypointManager.groupWaypoints, new NodeComparator(4, null));
                // candidates refers to the same list as groupWaypoints, so after the sort, element
                // 0 supplies both the shown distance and the id a tap will select.
                lastDistance = candidates.get(0).course;
                selectedId=candidates.get(0).rowId;
            }
        }
        canvas.save();
        // Rotates by 360 minus heading around the screen centre, which counters the rotation given
        // to setRotation; restore below undoes it.
        canvas.rotate(360 - heading, screenPoint.x/2, screenPoint.y/2);
        String dstText= GeoFormat.formatDistanceAuto(lastDistance,decimals);
        String countText=""+count;
        // measure the text width and widen the box if needed
        float dist = textPaint.measureText(dstText);
        if(boxSize<dist) boxSize =(dist+6);
        // Moves the box into the bottom-right corner, one more box width further left when
        // MapPrefs reports wind as visible. Example: a 1080x1920 screen with boxSize 100 and no
        // subtitle gives a top-left corner of 978,1818.
        screenPoint.x -= 2 + boxSize + (hasSubtitle ? (2 + boxSize):0);
        screenPoint.y -= 2 + boxSize;
        float r = boxSize - 2;
        box.set(screenPoint.x, screenPoint.y, screenPoint.x + r, screenPoint.y + r);
        canvas.drawRoundRect(box, 5, 5, bgPaint);
        int cx= (int) (screenPoint.x+boxSize/2);
        int cy= (int) (screenPoint.y+boxSize/2);
        if(icon!=null) {
            // center icon on position
            int iLeft=cx - iconWidth / 2;
            int iTop=cy - iconHeight / 2;
            Rect src=new Rect(0,0,icon.getWidth(),icon.getHeight());
            Rect dest=new Rect(iLeft,iTop,iLeft+iconWidth,iTop+iconHeight);
            canvas.drawBitmap(icon,src,dest,null);
        }
        // The count sits 30 pixels below the box top and the distance 10 pixels above its bottom,
        // both centred by textPaint's CENTER alignment.
        canvas.drawText(countText,cx,screenPoint.y+30,textPaint);
        canvas.drawText(dstText,cx,screenPoint.y+ boxSize-10,textPaint);

        canvas.restore();
        return;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean onTapEvent(MotionEvent motionEvent,MapFragmentBase mapFragment) {
        // Acts only in map mode 0 while the map is not locked; a tap inside the box is consumed
        // even when nothing is selected.
        if (MapFragmentBase.lockComplete) return false;
        if (MapFragmentBase.getMapMode() != 0) return false;
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        if(box.contains(x,y)) {
            if(selectedId!=-1) {
                if (listener != null && visible) listener.select(selectedId);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchDown(MotionEvent motionEvent) {
        if (MapFragmentBase.lockComplete) return false;
        if (MapFragmentBase.getMapMode() != 0) return false;
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        // ACTION_MASK strips the pointer index bits, so a release inside the box is recognised for
        // multi-touch events too.
        int action=motionEvent.getAction()&MotionEvent.ACTION_MASK;
        if (action==MotionEvent.ACTION_UP && box.contains(x,y)) {
            if (selectedId != -1 && listener != null && visible) listener.select(selectedId);
            return true;
        }
        return false;
    }

    public void setPointerTyp(int v) {

    }

    @Override
    public void setStartIndex(int v) {

    }

    public void setLocation(GeoPoint loc) {
    }

    public void setColor(int c) {
    }

    @Override
    public void getPrefs() {
        minZoom= FileUtils.getMinZoom(context);
        hasSubtitle = MapPrefs.isWindVisible(context);
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
        visible=settings.getBoolean("wptgrpspecial_visible", false);
        decimals=GPSPrefs.getDistFormat(context);
        // The stored whole number is multiplied by 1000; the default of 5 gives 5000, the same
        // value the constructor sets.
        radius = settings.getInt("wptgrpspecial_radius",5)*1000;
        setSpecialWptGrp(WaypointManager.specialGroupId);
    }

    public void setSpecialWptGrp( long id) {
        // An id of -1 is ignored, and groupId and icon keep their previous values.
        if(id==-1) return;
        // prevent multiple bitmap loading when group is set
        if( id != groupId || icon==null) {
            if (WaypointManager.worker != null) {
                WayGroup wptgrp = WaypointManager.findGroupById(id);
                icon = WaypointManager.worker.getBitmap(AppPaths.iconDir + wptgrp.iconPath);
                if (icon != null) {
                    iconWidth = icon.getWidth() / 2;
                    iconHeight = icon.getHeight() / 2;
                }
                groupId = id;
            }
        }
    }

    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        // Stores the rotation truncated to whole degrees, which draw uses to rotate the canvas
        // back.
        heading =(int) (rotation);
    }
}
