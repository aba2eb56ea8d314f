/*
 * Renders waypoints from a shared list onto the map canvas and maps taps back to waypoints. draw
 * first checks preferences, map mode and zoom. It reprojects every waypoint to pixels only when
 * the list size has changed; on other frames it shifts the cached pixel points by how far the
 * first waypoint has moved on screen. Each waypoint then goes either into a collection or to
 * drawLabeledIcon, whose layout follows the iconDrawType and labelPosition that getPrefs reads.
 * onTapEvent tests collections first, then each waypoint's freshly projected icon box, and passes
 * a hit to the listener; setStartIndex must follow a zoom change so the next draw reprojects and
 * rebuilds collections.
 */
package app.overlay2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.track.Waypoint;
import app.track.WaypointManager;
import app.track.WayGroup;
import app.ui2.MapDialogHandler;
import map.projection.MapProjection;
import app.log.GeoPoint;
import app.log.BitmapCache;
import app.elevation.MapAttributeParser;
import app.files.FileUtils;
import app.paths.AppPaths;

/**
 * Draws waypoints on the map. With collections enabled, visibility-3 waypoints whose group has
 * sortOrder 3 are shown as one group icon, an OverlayState in clusters, which opens into a ring of
 * its entries when tapped.
 */
public final class WaypointOverlay2 extends OverlayBase  {
	/**
	 * Fallback icon for waypoints without a cached bitmap; its size is also the tap hit box in
	 * onTapEvent.
	 */
	public final Bitmap pointerBitmap;
	/**
	 * Drawn centred on waypoints whose height field is 1.
	 */
	public final Bitmap nogoAllBitmap;
	/**
	 * Drawn centred on waypoints whose height field is 2.
	 */
	public final Bitmap nogoWeightBitmap;
	/**
	 * Same list object the caller passed in, so reset empties the caller's list too.
	 */
	public CopyOnWriteArrayList points = null;
	/**
	 * Collection icons built during draw, at most one per group id. They are cleared when
	 * collections are off and on every zoom change.
	 */
	public CopyOnWriteArrayList clusters = null;
	/**
	 * Collection currently opened into a ring; null while none is open.
	 */
	public OverlayState selectedCluster;
	public BitmapCache iconProvider;
	public final Paint linePaint = new Paint();
	public final Paint circlePaint = new Paint();
	public final Paint textPaint = new Paint();
	/**
	 * Base ring radius in pixels. Entries sit at twice this distance, so 30 px at density 1 and 60
	 * px at density 2.
	 */
	public int clusterRadius;
	public MapProjection projection;
	/**
	 * Layout mode for drawLabeledIcon: 0 hides everything, 1 draws the icon only, 3 adds the name,
	 * 4 draws a dot with the name, 5 adds name and description, 6 adds name and time.
	 */
	public int iconDrawType = 3;
	public int lineSize = 2;
	/**
	 * Map rotation in whole degrees; drawLabeledIcon turns each icon back by this amount.
	 */
	public int rotation;
	/**
	 * Zoom used for every projection; set by getPrefs and by setStartIndex.
	 */
	public int zoom;
	public boolean showPoints;
	public boolean filterByTrack;
	/**
	 * draw shows nothing at this zoom or below.
	 */
	public int hideZoom;
	public MapDialogHandler listener;
	/**
	 * Group id used by filterByTrack; -1 means there is no current group, and draw then stops.
	 */
	public long trackId = -1;
	public float radius;
	public boolean useCollection;	

    public WaypointOverlay2(FragmentActivity activity, CopyOnWriteArrayList points, MapDialogHandler listener) {
        super(activity);
         // Without an activity or a list, points stays null, so draw and onTapEvent both return
         // before touching the null bitmaps.
         if (activity==null || points==null) {
        	 pointerBitmap=null;
 			 nogoAllBitmap=null;
 			 nogoWeightBitmap=null;
             return;
         }
         pointerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pointer1);
         nogoAllBitmap= BitmapFactory.decodeResource(activity.getResources(), R.drawable.nogo_all);
    	 nogoWeightBitmap= BitmapFactory.decodeResource(activity.getResources(), R.drawable.nogo_weight);
         this.listener=listener;
         
         pointerBitmap.getWidth();
         pointerBitmap.getHeight();
         this.points=points;
     	clusters=new CopyOnWriteArrayList<OverlayState>();
     	
     	String t=AFTrack.currentTrackName;
     	// The icon cache may still be null here; draw tries to fetch it again on each frame.
     	iconProvider = WaypointManager.worker;
     	
         linePaint.setStyle(Paint.Style.STROKE);
         linePaint.setStrokeJoin(Paint.Join.ROUND);
         linePaint.setColor(Color.RED);
         linePaint.setStrokeWidth(lineSize);
        
         textPaint.setColor(Color.BLACK);
         textPaint.setAntiAlias(true);
         textPaint.setTextSize(18);
         
         circlePaint.setColor(Color.RED);
         circlePaint.setAlpha(30);
         circlePaint.setAntiAlias(true);
         circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
         circlePaint.setStrokeWidth(2);
         
         Paint blackSolid=new Paint();
         blackSolid.setColor(Color.BLACK);
         blackSolid.setAntiAlias(true); 
         
         Paint blackDashed=new Paint();
         blackDashed.setColor(Color.BLACK);
         blackDashed.setAntiAlias(true); 
         blackDashed.setStyle(Paint.Style.STROKE);
         blackDashed.setPathEffect(new DashPathEffect(new float[]{5,5,5,5},2));
         blackDashed.setStrokeWidth(2);
         
         // System display density converts the 15 dp ring radius to pixels.
         float density = Resources.getSystem().getDisplayMetrics().density;
         clusterRadius=(int) (density*15.0f);
         // getPrefs runs last so that setLineSize replaces the initial stroke width of 2.
         getPrefs();
    }
    
    @Override
    public void getPrefs() {
    	lineSize=FileUtils.getLineSize(AFTrack.getAppContext());   
    	
    	// Unrecognised values keep mode 3, the same as "both"; no preference string selects mode
    	// 2.
    	String viewmode=MapAttributeParser.getStringPreference("wptview_list", "both");
    	int mode=3;
    	if (viewmode.equalsIgnoreCase("none")) {
    		mode=0;
    	}    	
    	else if (viewmode.equalsIgnoreCase("pic")) {
    		mode=1;
    	}     	
    	else if (viewmode.equalsIgnoreCase("both")) {
    		mode=3;
    	}       	
    	else if (viewmode.equalsIgnoreCase("sign")) {
    		mode=4;
    	}      	
    	else if (viewmode.equalsIgnoreCase("all")) {
    		mode=5;
    	}     	
    	else if (viewmode.equalsIgnoreCase("time")) {
    		mode=6;
    	}

    	iconDrawType=mode;
    	
    	String wptviewpos_list=MapAttributeParser.getStringPreference("wptviewpos_list", "ontop");
    	// Only "ontop" (1) puts the icon's bottom edge on the point, and both drawLabeledIcon and
    	// onTapEvent follow this setting. Every other value centres the icon.
    	if (wptviewpos_list.equalsIgnoreCase("center")) labelPosition=0;
    	else if (wptviewpos_list.equalsIgnoreCase("ontop")) labelPosition=1;
    	else labelPosition=0; 
    	    	
    	FileUtils.getIconSize(AFTrack.getAppContext());   	
    	hideZoom=FileUtils.getHideZoom(AFTrack.getAppContext());
    	zoom=FileUtils.getZoom(AFTrack.getAppContext()); 
    	showPoints=FileUtils.getShowWaypoints(AFTrack.getAppContext());
    	filterByTrack=FileUtils.getFilterByTrack(AFTrack.getAppContext());
    	
		int textSize=FileUtils.getTextSize(AFTrack.getAppContext());
		// Example: text size 12 at density 2 gives (12 - 0.5) * 2 / 1.5, about 15.3 px.
		textPaint.setTextSize((textSize-0.5f)*AFTrack.getAppContext().getResources().getDisplayMetrics().density/1.5f);
		// Collections stay off unless useWptCollection has been set.
		useCollection=PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("useWptCollection", false);
		FileUtils.getWaypointColor(AFTrack.getAppContext());
		PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("showlaylineonwpt", false);

		setLineSize(lineSize);
    }

    
    @Override
    public final void release() {
    }

    /**
     * Empties the caller's waypoint list in place and drops all collection icons.
     */
    @Override
    public final void reset()  {
    	if (points != null) points.clear();
    	if (clusters != null) clusters.clear();    	
    }
    
    /**
     * First waypoint at the last full projection; its stored pixel point is the reference for how
     * far the map has moved since.
     */
    public Waypoint nearestPoint=null;
	/**
	 * Number of waypoints at the last full projection. A mismatch with the list size, or the 0 set
	 * by setStartIndex, makes draw reproject every waypoint.
	 */
	public int nearestCount=0;
	public int labelPosition=0;
	public final SimpleDateFormat timeformat;
	{
		// Formats hours and minutes in UTC for mode 6; a time of 3,600,000 ms prints as 01:00.
		timeformat = new SimpleDateFormat("HH:mm");
		timeformat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Reused output point for projecting the map centre; draw only checks that the result is not
	 * null.
	 */
	public Point lastPoint=null;
	/**
	 * Reused output point for projecting the list's first waypoint on every frame.
	 */
	public Point firstPoint=null;
	
	@Override
	public final void draw(Canvas canvas, View view)  {
		// Nothing is drawn unless waypoints are shown or track filtering is on.
		if (!showPoints && !filterByTrack) return;
		MapFragmentBase mapFragment = AFTrack.mapFragment;
		if (MapFragmentBase.getMapMode()==13)	return;
		if (MapFragmentBase.getMapMode()==14)	return;		
		if (this.points==null) return;
		if (this.points.size()==0) return;
		if (iconDrawType==0) return;   	
		// With hideZoom 10, zoom 10 hides the waypoints and zoom 11 shows them.
		if (this.zoom<=hideZoom) return;
		// Fetches the icon cache lazily; if it is still missing, nothing is drawn this frame.
		if (iconProvider==null) if ((iconProvider = WaypointManager.worker)==null) return; 
		if (view instanceof MapView) {
			if (((MapView)view).viewMode==2) {
				return;
			}
		}
		projection = MapFragmentBase.getProjection();    	
		if (projection==null)	return;    	
		// A projection with zero map height cannot place points yet.
		if (projection.getMapHeight()==0) return;          
		
    	System.currentTimeMillis();

    	if (filterByTrack) {
    		// With filtering on, each waypoint's timestamp field is compared against this group
    		// id.
    		trackId = WaypointManager.getCurrentGroupId();
    		if (trackId==-1) return;
    	}			
    	
		Point screenSize=mapFragment.getScreenSize();   				
		if (screenSize.x==0 && screenSize.y==0) return;
		
		GeoPoint mapCenter = new GeoPoint(AFTrack.getMapSettings());
		lastPoint = projection.geoToPointInto(mapCenter, zoom, screenSize, lastPoint);		
		if (lastPoint==null) return;
		
		// A full reprojection runs only when the list size differs from the last count. It
		// overwrites each waypoint's pixelPoint in place and makes the first entry the reference
		// point.
		if (nearestCount!=this.points.size()) {  
    		nearestCount=0;
    		Waypoint current;
    		for (Iterator<Waypoint> it = this.points.iterator(); it.hasNext(); ) {
    			current = it.next();
    	    	current.pixelPoint = projection.geoToPointInto(current.geoPoint, zoom, screenSize, current.pixelPoint);
        		if (nearestCount==0) {
        			nearestPoint=current;
        		}
        		nearestCount++;
        	}
    	}     	
		
		Point p0;
		
		// Example: if the first waypoint was last placed at (100,200) and now projects to
		// (130,190), p0 is (30,-10) and every cached point moves by that much. Right after a full
		// reprojection p0 is (0,0).
		firstPoint = projection.geoToPointInto(((Waypoint)this.points.get(0)).geoPoint, zoom, screenSize, firstPoint);
		
		// shift of the map since the pixel points were last positioned
		p0 = new Point(firstPoint.x-nearestPoint.pixelPoint.x, firstPoint.y-nearestPoint.pixelPoint.y);
		

		// Waypoints drawn singly are limited to these clip bounds.
		Rect bounds = canvas.getClipBounds();
		
		// Collections are dropped when they are disabled, in map state 2, or in map modes 3 and 4.
		if (!useCollection || AFTrack.mapState==2 || MapFragmentBase.getMapMode()==3 || MapFragmentBase.getMapMode()==4) {
			selectedCluster=null;
			clusters.clear();
		}
		
		// spread the entries of the opened collection around its position
		if (selectedCluster!=null) {
			// Example: 4 entries give a step of 360/4 + 10 = 100 degrees, so entries sit at 0,
			// 100, 200 and 300 degrees. From 7 entries on, the last steps pass 360 degrees and
			// come round again.
			OverlayState cluster=selectedCluster;
			float marginAngle=10;		
			int count = cluster.entries.size();  
			float angle = 360f / count + marginAngle; 
			// The opened collection is shifted here, so the closing loop over clusters skips it
			// and does not move it twice.
			cluster.position.offset(p0.x, p0.y);
			Waypoint current;
			int index=0;
			for (Iterator it = cluster.entries.iterator(); it.hasNext(); ) {
			    current = (Waypoint)it.next();
			    // Only visibility-3 entries are placed, and index advances only for them, so skipped
			    // entries leave no gap in the ring.
			    if (current.group != 3) continue;
			    // Sine for x and negative cosine for y start the ring straight above the centre
			    // and run clockwise in screen coordinates, at 2 * clusterRadius.
			    double x = cluster.position.x + clusterRadius * Math.sin(angle * index * Math.PI/180) * 2  ;
			    double y = cluster.position.y - clusterRadius * Math.cos(angle * index * Math.PI/180) * 2  ;
			    // onTapEvent hit-tests this written pixelPoint when deciding which ring entry was
			    // tapped.
			    current.pixelPoint.set((int)x, (int)y);
			    Bitmap icon = iconProvider.getBitmap(AppPaths.iconDir+current.label);					    			
				drawLabeledIcon(canvas, icon, current.name, current.description, current.recordedAt, current.pixelPoint);	
				index++;
			}		
		}
		
    	Waypoint current;
    	// index counts every list position, skipped ones included, so it can be compared with
    	// WaypointManager.currentIndex; each continue therefore increments it first.
    	int index=0;
		for (Iterator<Waypoint> it = this.points.iterator(); it.hasNext(); ) {
			
			current = it.next();                		
   			// Every cached point is shifted, even for waypoints skipped below, so all of them keep
   			// pace with the map.
   			current.pixelPoint.offset(p0.x,p0.y);
   			
   			if (useCollection && AFTrack.mapState!=2 && MapFragmentBase.getMapMode()!=3 && MapFragmentBase.getMapMode()!=4) {
				if (current.group==3) {
					
					// While a collection is open, this loop draws no visibility-3 waypoint of any
					// group; only the ring above shows the open group's entries.
					if (selectedCluster!=null) { index++; continue; }
					
					// The waypoint's timestamp field is used as its group id. Waypoints whose
					// group is not found are not drawn.
					WayGroup g = WaypointManager.findGroupById(current.timestamp);
					if (g == null) {
						index++;
						continue;
					}
	
					// Only groups with sortOrder 3 are collapsed. Waypoints of other groups are
					// drawn singly, without the clip, filter or map state checks of the branch
					// below.
					if (g.sortOrder != 3) {
						Bitmap icon = iconProvider.getBitmap(AppPaths.iconDir+current.label);					    			
						drawLabeledIcon(canvas, icon, current.name, current.description, current.recordedAt, current.pixelPoint);	
						index++;
						continue;
					}
					OverlayState state = null;
	
					// The linear search keeps one collection per group, so the first waypoint met
					// in a group fixes the icon's position.
					for (OverlayState clusterIt : (CopyOnWriteArrayList<OverlayState>) clusters) {
						if (g.groupId == clusterIt.trackInfo.groupId) {
							state = clusterIt;
							break;
						}
					}
	
					if (state != null) { index++; continue; }
	
					state = new OverlayState();
					state.trackInfo = g;
					// Copies the point so that later offsets of the waypoint and of the collection
					// do not move each other.
					state.position = new Point(current.pixelPoint);
					clusters.add(state);
					
				}
				else {
		    		// Visibility 0 or below is hidden.
		    		if (current.group<=0) {
		    			index++;
		    			continue;
		    		}		
		    				    		
		    		// Off-screen waypoints are skipped unless one is the current target, which is
		    		// drawn even outside the clip.
		    		if (!bounds.contains(current.pixelPoint.x, current.pixelPoint.y)) {
		    			if (index!=WaypointManager.currentIndex) {
		    				index++;
		    				continue;
		    			}		    			
		    		}    	
		         		
		    	
		    		if (filterByTrack) {
		    			if (current.timestamp!=trackId) {
		    				index++;
		    				continue;
		    			}
		    		}
		         	
		    		Point pMove=current.pixelPoint;

					// goto waypoint with azimuth: color the radius circle by whether the target is reached
					if (AFTrack.mapState==2 && index==WaypointManager.currentIndex) {
						radius=(float) current.radius;
						GeoPoint target = new GeoPoint(AFTrack.getMapSettings());
						GeoPoint wpt = new GeoPoint(current.toRoutePoint().latitude, current.toRoutePoint().longitude);
						double distance = target.distanceTo(wpt);
						circlePaint.setColor(distance>radius?Color.RED:Color.GREEN);
						circlePaint.setAlpha(50);								
					}
	
					
					// draw sign image or default image
					if (current.height==1) {
						float r = (float) current.radius;
						// A radius of 0 draws no circle.
						if (r!=0) {
							float rr = projection.getMetersPerPixel() * r;
							canvas.drawCircle(pMove.x, pMove.y, rr, circlePaint);
						}
	
						// The no-go icon is centred whatever labelPosition is, and it skips the
						// counter-rotation that drawLabeledIcon applies.
						canvas.drawBitmap(nogoAllBitmap, pMove.x-nogoAllBitmap.getWidth()/2, pMove.y-nogoAllBitmap.getHeight()/2, linePaint);
	
					} else if (current.height==2) {
						float r = (float) current.radius;
						if (r!=0) {
							float rr = projection.getMetersPerPixel() * r;
							canvas.drawCircle(pMove.x, pMove.y, rr, circlePaint);
						}
						
						canvas.drawBitmap(nogoWeightBitmap, pMove.x-nogoWeightBitmap.getWidth()/2, pMove.y-nogoWeightBitmap.getHeight()/2, linePaint);
	
					}
	
					else {
						// drawLabeledIcon falls back to pointerBitmap when the cache has no bitmap
						// for this label.
						Bitmap icon = iconProvider.getBitmap(AppPaths.iconDir+current.label);					    			
						drawLabeledIcon(canvas, icon, current.name, current.description, current.recordedAt, pMove);					
					}
				}
   			}
   			else {
	    		// This branch runs when collections are off. It repeats the per-waypoint steps
	    		// above, so visibility-3 waypoints are drawn singly here.
	    		if (current.group<=0) {
	    			index++;
	    			continue;
	    		}		
	    				    		
	    		if (!bounds.contains(current.pixelPoint.x, current.pixelPoint.y)) {
	    			if (index!=WaypointManager.currentIndex) {
	    				index++;
	    				continue;
	    			}		    			
	    		}    	
	         		
	    	
	    		if (filterByTrack) {
	    			if (current.timestamp!=trackId) {
	    				index++;
	    				continue;
	    			}
	    		}
	         	
	    		Point pMove=current.pixelPoint;

				// goto waypoint with azimuth: color the radius circle by whether the target is reached
				if (AFTrack.mapState==2 && index==WaypointManager.currentIndex) {
					radius=(float) current.radius;
					GeoPoint target = new GeoPoint(AFTrack.getMapSettings());
					GeoPoint wpt = new GeoPoint(current.toRoutePoint().latitude, current.toRoutePoint().longitude);
					double distance = target.distanceTo(wpt);
					circlePaint.setColor(distance>radius?Color.RED:Color.GREEN);
					circlePaint.setAlpha(50);
				}

				
				// draw sign image or default image
				if (current.height==1) {
					float r = (float) current.radius;
					if (r!=0) {
						float rr = projection.getMetersPerPixel() * r;
						canvas.drawCircle(pMove.x, pMove.y, rr, circlePaint);
					}

					canvas.drawBitmap(nogoAllBitmap, pMove.x-nogoAllBitmap.getWidth()/2, pMove.y-nogoAllBitmap.getHeight()/2, linePaint);

				} else if (current.height==2) {
					float r = (float) current.radius;
					if (r!=0) {
						float rr = projection.getMetersPerPixel() * r;
						canvas.drawCircle(pMove.x, pMove.y, rr, circlePaint);
					}
					
					canvas.drawBitmap(nogoWeightBitmap, pMove.x-nogoWeightBitmap.getWidth()/2, pMove.y-nogoWeightBitmap.getHeight()/2, linePaint);

				}

				else {
					Bitmap icon = iconProvider.getBitmap(AppPaths.iconDir+current.label);					    			
					drawLabeledIcon(canvas, icon, current.name, current.description, current.recordedAt, pMove);					
				}
	    	}
	    	// Only waypoints that were drawn or grouped get here; every other path increments
	    	// index before its continue.
	    	index++;                		

		}
			
		// Collection icons are drawn last, over the single waypoints, with the group's icon and
		// name. They get the current time, so mode 6 shows the clock time beneath them.
		for (OverlayState cluster : (CopyOnWriteArrayList<OverlayState>) clusters) {
			if (cluster!=selectedCluster) cluster.position.offset(p0.x, p0.y);
			Bitmap icon = iconProvider.getBitmap(AppPaths.iconDir + cluster.trackInfo.iconPath);					    			
			drawLabeledIcon(canvas, icon, cluster.trackInfo.name, "", System.currentTimeMillis(), cluster.position);					

		}
		
    	System.currentTimeMillis();
	}

	@Override
	public final boolean onTapEvent(MotionEvent e, MapFragmentBase mapfrag) {
		String trackName = AFTrack.currentTrackName;
		// Returning false leaves the tap to other handlers when the map is locked, in mode 13, or
		// when no waypoints are shown.
		if (MapFragmentBase.lockComplete) return false;
		if (MapFragmentBase.getMapMode()==13)	return false;				
		if (!showPoints && !filterByTrack) return false;
		if (this.points==null) return false;
		if (this.points.size()==0) return false;
		
		MapProjection projection = MapFragmentBase.getProjection();
		int x1 = (int) e.getX();          
		int y1 = (int) e.getY();                      
		Bitmap p = pointerBitmap;  				
		
		int widthPoint = p.getWidth();
		int heigthPoint = p.getHeight();	                 
		Rect rect=new Rect();
		// The hit box is the pointer bitmap's size centred on the tap; a 32x32 bitmap tapped at
		// (200,300) gives the box (184,284)-(216,316).
		rect.set(x1 - widthPoint/2, y1 - heigthPoint/2, x1 + widthPoint/2, y1 + heigthPoint/2);
		
		// icon rectangle of a waypoint
		int x2, y2;

		Point pm=mapfrag.getScreenSize();
		Point pMove;

		// With no collection open, a tap on a collection's position either opens its only
		// waypoint's dialog or opens the collection; the next draw lays out the ring.
		if (selectedCluster == null) {
			// tap on a closed waypoint collection
			for (OverlayState cluster : (CopyOnWriteArrayList<OverlayState>) clusters) {
				if (rect.contains(cluster.position.x, cluster.position.y)) {
					// The group's entries are fetched from WaypointManager rather than taken from
					// the draw list.
					ArrayList tracklist = WaypointManager.getWaypointsByGroup(cluster.trackInfo.groupId);
					// A collection of one opens its dialog directly instead of a ring with one
					// entry.
					if (tracklist.size()==1) {
						Waypoint tTrack = (Waypoint) tracklist.get(0);
						if (listener != null) {
							WaypointManager.selectWaypointById(tTrack.rowId);
							listener.fragment.showWaypointDialog(-2, tTrack);
						}
						selectedCluster=null;
						return true;
					}
					selectedCluster = cluster;
					cluster.entries = tracklist;
					return true;
				}
			}
		}
        // opened waypoint collection
		else {
        	// Any tap while a collection is open closes it. A hit on a ring entry also opens that
        	// entry's dialog and consumes the tap; otherwise the tap falls through to the ordinary
        	// waypoint test.
        	OverlayState current = selectedCluster;
	    	boolean processed = false;              	

	    	for (Iterator<Waypoint> iterator1 = current.entries.iterator(); iterator1
					.hasNext();) {	        		

	    		Waypoint tTrack = (Waypoint) iterator1.next();	        		

	    		pMove=tTrack.pixelPoint;

	    		// Ring entries are matched by the pixel points draw wrote when laying out the
	    		// ring.
	    		if (!rect.contains(pMove.x, pMove.y)) {

	    			continue;

	    		}

	    		if (listener != null) {
	    			WaypointManager.selectWaypointById(tTrack.rowId);
	    			listener.fragment.showWaypointDialog(-2, tTrack);
	    			processed = true;
	    			break;
	    		}	        			
	    		else break;

	    		
	    	}
	    	
	    	selectedCluster = null;
	    	if (processed) return true;
	    	
        }
		
		if (projection==null) return false;
		Waypoint tp; 
		// The list is walked in order and the first hit returns, so where icons overlap the
		// earlier waypoint wins.
		for (int index1 = 0; index1 < this.points.size(); index1++) {												
			boolean processed = false;

			tp = (Waypoint) this.points.get(index1);                	

			// Skips waypoints with visibility 0 and, with filterByTrack, those whose timestamp
			// differs from trackId.
			if (tp.group==0) 	continue;
			if (filterByTrack) {
				if (tp.timestamp!=trackId) continue;
			}

			// Projects into a new Point rather than the cached pixelPoint, so the hit test does
			// not depend on the last draw.
			Point pt = projection.geoToPointInto(tp.geoPoint, this.zoom, pm, null);

			// prepare rect
			x2 = pt.x - widthPoint/2;	
			int right = x2 + widthPoint;
			y2 = pt.y - heigthPoint/2;
			// Matches drawLabeledIcon: with labels on top, the bottom edge of the box sits on the
			// point.
			if (labelPosition==1) {
				y2 = pt.y - heigthPoint; 		// Bitmap on top
			}

			rect.set(x2, y2, right, y2 + heigthPoint);
			if (!rect.contains(x1, y1)) continue;

			// pass the tapped waypoint to the listener
			if (listener != null) {
				// dispatch receives the list index together with the waypoint.
				this.listener.dispatch(index1, (Waypoint) this.points.get(index1));
				processed = true;
			}

			// Without a listener no tap is consumed, and the search moves on to the next waypoint.
			if (processed) return true;
		}
		return false;
	}
	
	@Override
	public void setRotation(float rotation) {
		// Fractional degrees are truncated, so 45.7 becomes 45.
		this.rotation = (int) rotation;
	}

	@Override
	public final void setStartIndex(int zoom) {
		this.zoom=zoom;
    	nearestCount=0;
		selectedCluster=null;
		if (clusters != null) clusters.clear();
	}	
    
    /**
     * Example: a 32x32 icon at (100,100) is drawn from (84,84), or from (84,68) when labelPosition
     * is 1. The text below it is placed relative to yt, which is 116 or 100, the icon's bottom
     * edge.
     */
    public final void drawLabeledIcon(Canvas canvas, Bitmap bitmap, String label, String description, long time, Point p1) {
        if (bitmap==null) bitmap=pointerBitmap;
    	int w=bitmap.getWidth();
    	int h=bitmap.getHeight();
    	int x=p1.x-w/2;
    	int y=p1.y-h/2;
		if (labelPosition==1) y=p1.y-h; // Bitmap on top
		int yt=y+h;
		canvas.save();   
		// Rotating by 360 minus the map rotation around p1 keeps the icon upright. save and
		// restore stop the rotation from affecting later drawing.
		canvas.rotate((360-rotation),p1.x, p1.y);
    	if (iconDrawType==1) canvas.drawBitmap(bitmap, x, y, linePaint);
    	else if (iconDrawType==2) {}
    	else if (iconDrawType==3) {
    		canvas.drawBitmap(bitmap, x, y, linePaint);
    		int xt=x; 
    		if (xt>canvas.getWidth()+100) xt=canvas.getWidth()+200;
    		// The name's vertical offset uses linePaint's text size rather than textPaint's.
    		canvas.drawText(label, xt, yt+linePaint.getTextSize(), textPaint);
    	}
    	else if (iconDrawType==4) {
    		Rect rect1=new Rect();
    		// Mode 4 draws a 4x4 pixel square around the point, outlined by the stroke-style
    		// linePaint, instead of the icon.
    		rect1.set(p1.x-2, p1.y-2, p1.x+2, p1.y+2);
    		canvas.drawRect(rect1, linePaint);
    		canvas.drawText(label, p1.x, (p1.y+3)+linePaint.getTextSize(), textPaint);
    	}    	
    	else if (iconDrawType==5) {
    		canvas.drawBitmap(bitmap, x, y, linePaint);
    		// Modes 5 and 6 put the name 4 px above the icon and a second line below it.
    		canvas.drawText(label, x, y-4, textPaint);    		
    		canvas.drawText(description, x, yt+linePaint.getTextSize(), textPaint);
    	}    	
    	else if (iconDrawType==6) {
    		canvas.drawBitmap(bitmap, x, y, linePaint);
    		canvas.drawText(label, x, y-4, textPaint);    		
    		// java.sql.Date extends java.util.Date, so SimpleDateFormat accepts it.
    		canvas.drawText(timeformat.format(new Date(time)), x, yt+linePaint.getTextSize(), textPaint);    		
    	}
    	canvas.restore();       
    }

	public void setLineSize(int value) {
		lineSize = value;
		// Drives the stroke of linePaint, used for outlines and the mode-4 square.
		linePaint.setStrokeWidth(value);
	}
	
	/**
	 * Values drawLabeledIcon does not handle, such as 2, draw no icon or text; 0 makes draw return
	 * before any waypoint is drawn.
	 */
	public void setIconDrawType(int value) {
		iconDrawType = value;
	}

}
