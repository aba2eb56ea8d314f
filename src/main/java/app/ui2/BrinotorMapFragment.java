/*
 * Hosts a child NMSMapFragment inside the base map fragment and keeps the child's camera, a
 * NativeProjection and the inherited center fields in step. updateCamera picks a center according
 * to the current center type and sends every result through setCenterE6. setCenterE6 writes
 * position, centerLatE6/centerLonE6, trackCenter and the projection, and it moves the NMS view
 * only once that view exists. Zoom changes go through setZoomLevel, which zoomIn and zoomOut call
 * after clamping, and each change is passed on to every overlay. onCreate must run before any
 * centering because it creates position and cameraController. onCreateView builds the loading
 * spinner and starts the services initialization, and onViewCreated then wires the gesture, camera
 * and touch listeners and sets mapReady.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import app.normevo.AppUtils;
import app.files.FileUtils;
import app.gps.LocationRegistry;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.overlay2.OverlayBase;
import map.projection.NativeProjection;
import app.track.AbstractItem;
import app.track.Aircraft;
import app.track.AisShipStore;
import app.track.AisTarget;
import app.track.ExtendedLocation;
import app.track.MapManager;
import app.track.Position;
import app.track.RouteManager;
import app.track.ShipInfo;
import app.track.TrackStatistics;
import app.track.TrackManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.units.WindRange;
import util.AisMessages;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.NMSSettings;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.util.Set;

/**
 * Map fragment that hosts a Brinotor NMSMapFragment as a child and mirrors center and zoom into
 * both the Brinotor view and a NativeProjection.
 */
public class BrinotorMapFragment extends MapFragmentBase {
   /** Include the current location when computing the bounds of all visible tracks */
   public final boolean useDeviceLocation = true;
   
   /** Scratch point reused by computeCenter() */
   public PointF lastPixelOffset;
   
   /** UI handler */
   public final Handler uiHandler = new Handler();

   /** Progress bar during Brinotor Loading */
   public ProgressBar loadingBar;
   
   /** Brinotor child map fragment */
   public NMSMapFragment mapFragment;

   /** Unit of depth */
   public String depthUnitLabel = "";
   
   /** Brinotor map default horizontal scale */
   public final float defaultScaleX = 1.0f;
   
   /** Brinotor map default vertical scale */
   public final float defaultScaleY = 1.0f;

   /** Map center of the previous updateCamera() call */
   public final GeoPoint centerPoint2 = new GeoPoint(0, 0);
   
   /** Used internally by updateCamera() to hold the center of all visible tracks */
   public final GeoPoint boundsCenter = new GeoPoint(0, 0);
   
   /** Used internally by updateCamera() to collect the latitude range of all visible tracks */
   public final WindRange latitudeRange = new WindRange();
   
   /** Used internally by updateCamera() to collect the longitude range of all visible tracks */
   public final WindRange longitudeRange = new WindRange();
   
   /** Radius of virtual position in m, configurable by preferences */
   public int virtualRadiusMeters;
   
   /** Last known center GeoCoord */
   public NMSLocationCoordinate2D position;
   
   /**
    * Registered on the NMS view's view tree observer in onViewCreated and removed in
    * onDestroyView; it is kept in a field so the same instance can be removed.
    */
   public OwnerLayoutListener layoutListener;
   
   /**
    * Copied from contentParent in onViewCreated; a width of 0 makes computeCenter return the raw
    * location instead of a shifted point.
    */
   public int viewWidth;
   public int viewHeight;
   
   public int lastTouchX;
   public int lastTouchY;
   public int downTouchX;
   public int downTouchY;
   public float gestureStartX;
   public float gestureStartY;
   public float tiltStart;
   public float tiltLast;
   public float rotationStart;
   public float rotationLast;
   public float pinchStartDistance;
   public float pinchLastDistance;
   public float gestureDistance;
   public float zoomLevel;
   public float tiltDelta;
   /**
    * Created in onCreate with the zoom at that moment; setCenterE6 updates it on every center
    * change, even before the NMS view exists.
    */
   public NativeProjection cameraController;
   public GestureDetectorCompat gestureDetector;
   public OverlayBase trackOverlay;
   /**
    * Reset to 0 in onCreateView just before the UiTaskRunnable thread starts.
    */
   public int loadStep = 0;
   /**
    * These three points are passed to geoToPointInto in case 8 and replaced by its result, so the
    * same objects are handed back on later calls.
    */
   public Point centerPixel = null;
   public Point cornerPixelA = null;
   public Point cornerPixelB = null;
   
   /**
    * @return Name of the map currently used
    */
   @Override
   public final String getMapName() {
      return "Brinotor"; 
   }

   /**
    * Updates center of the map.
    */
   public final void updateCamera() {
      // While AFTrack.resumed is false the camera is left untouched, including the centerPoint2
      // bookkeeping at the end.
      if (!AFTrack.resumed) {
         return;
      }
      
      // Each case ends in setCenterE6 directly or through centerOn/centerOnPoint; case 4 and any
      // other unlisted type fall to the default, which centers on the fixed coordinate 53.56,
      // 10.00.
      switch (getCenterType()) {
         case 0: // Position
            // With pendingRestore, a speed above 0.3 m/s centers ahead of the location via
            // computeCenter into anchorPoint; at 0.2 m/s, for example, the location itself is
            // copied into trackCenter and used.
            if (pendingRestore) {
               double meterPerSecond = AFTrack.getMapSettings().getSpeed();
               ExtendedLocation centerLocation = AFTrack.getMapSettings();
               if (meterPerSecond > 0.3) {
                  GeoPoint point = computeCenter(centerLocation,
                        anchorPoint);
                  this.setCenterE6(point.latE6, point.lonE6);
               } else {
                  GeoPoint point = GeoFormat.fillPoint(centerLocation,
                        trackCenter);
                  this.setCenterE6(point.latE6, point.lonE6);
               }
            } else {
               // Without pendingRestore the map centers exactly on the location's latitude and
               // longitude.
               centerOn(AFTrack.getMapSettings().getLatitude(), 
                     AFTrack.getMapSettings().getLongitude());
            }
            break;
         case 1: // history center
            {
               int latE6;
               int lonE6;
               // The "routecenter" preference chooses which two fields of the current track become
               // the center; with no current track both values are 0, so the map centers at 0,0.
               if (AppUtils.getBooleanPreference("routecenter", false)) {
                  TrackStatistics track = TrackManager.currentTrack();
                  latE6 = (track != null) ? track.segmentCount : 0;
                  track = TrackManager.currentTrack();
                  lonE6 = (track != null) ? track.lastIndex : 0;
               } else {
                  TrackStatistics track = TrackManager.currentTrack();
                  latE6 = (track != null) ? track.startLatE6 : 0;
                  track = TrackManager.currentTrack();
                  lonE6 = (track != null) ? track.startLonE6 : 0;
               }
               this.setCenterE6(latE6, lonE6);
               // While tracking runs in track mode 2, the center type switches to 7 and is applied
               // at once, so later calls keep this center instead of recomputing it.
               if (AFTrack.runTrack && AFTrack.trackMode == 2) {
                  setCenterType(7);
                  applyCenterType(getCenterType());
               }
            }
            break;
         case 2: // route
            {
               int latE6;
               int lonE6;
               // Same choice as case 1, but read from the current route; no route gives 0,0.
               if (AppUtils.getBooleanPreference("routecenter", false)) {
                  TrackStatistics route = RouteManager.getCurrentRoute();
                  latE6 = (route != null) ? route.segmentCount : 0;
                  route = RouteManager.getCurrentRoute();
                  lonE6 = (route != null) ? route.lastIndex : 0;
               } else {
                  TrackStatistics route = RouteManager.getCurrentRoute();
                  latE6 = (route != null) ? route.startLatE6 : 0;
                  route = RouteManager.getCurrentRoute();
                  lonE6 = (route != null) ? route.startLonE6 : 0;
               }
               this.setCenterE6(latE6, lonE6);
            }
            break;
         case 3: // target
            {
               Waypoint target = WaypointManager.currentWaypoint;
               // A null waypoint leaves the center unchanged; after this switch, type 3 is turned
               // into 7 so the target center is applied once and then held.
               if (target != null) {
                  this.setCenterE6(target.geoPoint.latE6, target.geoPoint.lonE6);
               }
            }
            break;
         case 5: // current waypoint
            {
               Waypoint w = WaypointManager.currentWaypoint;
               if (w != null) {
                  centerOnPoint(w.geoPoint);
               }
            }
            break;
         case 6: // temporary waypoint
            // The temporary waypoint is fetched twice; only the first result is null-checked.
            if (WaypointManager.getTemporaryWaypoint() != null) {
               centerOnPoint(WaypointManager.getTemporaryWaypoint().geoPoint);
            }
            break;
         case 7:
            {
               // Keep the last center
               int latE6 = centerLatE6;
               // Re-applying the current center moves nothing, but it refreshes position,
               // trackCenter, the projection and the NMS view.
               int lonE6 = centerLonE6;
               this.setCenterE6(latE6, lonE6);
            }
            break;
         case 8: // all visible tracks
            {
               // Both ranges are reset so that values from earlier calls do not widen the box.
               latitudeRange.reset();
               longitudeRange.reset();
               if (TrackManager.visibleTrackValues().size() > 0) {
                  Set<Long> keylist = TrackManager.visibleTracks.keySet();
                  for (Long key : keylist) {
                     // Key -1 stands for the position entry and is skipped; each other key is
                     // looked up as a waypoint id, twice per key.
                     if (key == -1) { continue; } // position
                     latitudeRange.include(WaypointManager.findWaypointById(key).latitude);
                     longitudeRange.include(WaypointManager.findWaypointById(key).longitude);
                  }
               } else {
                  // With no visible tracks, only the current waypoint, if any, feeds the ranges.
                  Waypoint waypoint = WaypointManager.currentWaypoint;
                  if (waypoint != null) {
                     latitudeRange.include(waypoint.latitude);
                     longitudeRange.include(WaypointManager.currentWaypoint.longitude);
                  }
               }
               // useDeviceLocation is final and true, so the device location is always part of the
               // bounds.
               if (useDeviceLocation) {
                  latitudeRange.include(AFTrack.getMapSettings().getLatitude());
                  longitudeRange.include(AFTrack.getMapSettings().getLongitude());
               }
               // Midpoint of each range between its direction and speed values; for example
               // direction 53.0 and speed 54.0 give 53.0 + 1.0 / 2 = 53.5.
               double vLatitude = (latitudeRange.direction + (latitudeRange.speed - latitudeRange.direction) / 2);
               double vLongitude = (longitudeRange.direction + (longitudeRange.speed - longitudeRange.direction) / 2);
               boundsCenter.setLatLonKeepAltitude(vLatitude, vLongitude);
               // Opposite corners of the box, built by pairing one end of the latitude range with
               // the other end of the longitude range.
               GeoPoint boundsCorner1 = new GeoPoint(latitudeRange.speed, longitudeRange.direction);
               GeoPoint boundsCorner2 = new GeoPoint(latitudeRange.direction, longitudeRange.speed);
               int intZoom = zoom;
               // One zoom level further out, used if the bounds do not fit at the current level.
               int intZoomM1 = (intZoom-1);
               Point mapSize = getScreenSize();
               centerPixel = MapFragmentBase.getProjection().geoToPointInto(boundsCenter, intZoom, mapSize, centerPixel);
               cornerPixelA = MapFragmentBase.getProjection().geoToPointInto(boundsCorner1, intZoom, mapSize, cornerPixelA);
               cornerPixelB = MapFragmentBase.getProjection().geoToPointInto(boundsCorner2, intZoom, mapSize, cornerPixelB);
               // Shift that moves the bounds center to the screen middle; with a 1080x1920 screen
               // and centerPixel (700, 1000) the offset is (-160, -40).
               Point offset = new Point(mapSize.x/2 - centerPixel.x, mapSize.y/2 - centerPixel.y);
               Rect boundsMapRect = new Rect();
               boundsMapRect.set(cornerPixelA.x, cornerPixelA.y, cornerPixelB.x, cornerPixelB.y);
               boundsMapRect.offset(offset.x,  offset.y);
               Rect screenRect = new Rect();
               screenRect.set(0, 0, mapSize.x, mapSize.y);
               // The shifted box must lie entirely inside the screen rectangle; otherwise intZoom
               // drops by one, and a zero-size screen also fails this test.
               boolean b = screenRect.contains(boundsMapRect);
               if (!b) { intZoom = intZoomM1; }
               // Distance from the center to a corner is half the box diagonal; it is compared
               // with virtualRadiusMeters, for example 5000 m for the default preference "5".
               double distanceToA = boundsCenter.distanceTo(boundsCorner1);
               GeoPoint centerPoint;
               // intZoom differs from intZoomM1 + 1 only when the fit test above failed.
               if (distanceToA < virtualRadiusMeters) {
                  centerPoint = boundsCenter;
                  // Zoom out if the bounds do not fit on the screen
                  if (intZoom != intZoomM1+1) { zoomOut(); }
               } else {
                  // Bounds spread wider than the radius are ignored, and the device location is
                  // used as the center with the zoom left alone.
                  centerPoint = GeoFormat.fillPoint(AFTrack.getMapSettings(), trackCenter);
               }
               setCenterE6(centerPoint.latE6, centerPoint.lonE6);
            }
            break;
         case 9: // ahead of the current position
            {
               // Passing null makes computeCenter allocate a new GeoPoint on every call.
               GeoPoint point = computeCenter(AFTrack.getMapSettings(), null);
               setCenterE6(point.latE6, point.lonE6);
            }
            break;
         case 10: // current map
            // Without a current map the center stays as it is.
            if (MapManager.currentMap != null) {
               int latE6 = MapManager.currentMap.offsetY;
               int lonE6 = MapManager.currentMap.tileWidth;
               this.setCenterE6(latE6, lonE6);
            }
            break;
         case 11: // selected ship or aircraft
            {
               // An AIS target is looked up in the ship store by its label and a Position in the
               // aircraft table by its label; a missing entry leaves the center unchanged.
               AbstractItem item = LocationRegistry.currentFix;
               if (item != null) {
                  if (item instanceof AisTarget) {
                     ShipInfo s = (ShipInfo) AisShipStore.ships.get(item.label);
                     if (s != null) {
                        centerOn(s.latitude, s.longitude);
                     }
                  }
                  if (item instanceof Position) {
                     Aircraft plane = (Aircraft) AisMessages.aircraft.get(item.label);
                     if (plane != null) {
                        centerOn(plane.latitude, plane.longitude);
                     }
                  }
               }
            }
            break;
         default:
            centerOn(53.56, 10.00);
            break;
      }
      if (getCenterType() == 3) {
         setCenterType(7);
      }
      // Centering on all visible tracks also switches the view mode to 12.
      if (getCenterType() == 8) {
         setViewMode(12);
      }
      // The resulting map center is copied into centerPoint2, so the next call sees this call's
      // center as the previous one.
      GeoPoint mapCenter = getMapCenter();
      double distance = mapCenter.distanceTo(centerPoint2);
      centerPoint2.copyFrom(mapCenter);
   }
   
   /**
    * Computes the new center of the map so that it lies ahead of the location in the direction 
    * of travel, shifted by an eighth of the visible map width.
    * 
    * @param location Most actual GPS location
    * @param destination Point receiving the result, a new one is created if null
    * @return New center of the map
    */
   public final GeoPoint computeCenter(ExtendedLocation location, GeoPoint destination) {
      // The caller may pass a point to reuse; otherwise a new one receives the result.
      if (destination == null) {
         destination = new GeoPoint(0, 0);
      }
      // Before onViewCreated has measured the view, the location itself is returned without any
      // shift.
      if (viewWidth == 0) { // View size not known yet
         destination.setFromLocation(location);
         return destination;
      }
      double bearing = GeoFormat.normalizeDegrees(location.getBearing());
      // The view's top-left and bottom-right pixels are turned into coordinates, and lonLatDelta
      // stores their span in lastPixelOffset, whose x is used as the visible map width.
      NMSLocationCoordinate2D topLeftCoord = getMapView().coordinateForPoint(new Point(0, 0));
      NMSLocationCoordinate2D bottomRightCoord = getMapView().coordinateForPoint(new Point(viewWidth, viewHeight));
      lastPixelOffset = FileUtils.lonLatDelta(topLeftCoord.getLatitude(), topLeftCoord.getLongitude(),
            bottomRightCoord.getLatitude(), bottomRightCoord.getLongitude(), lastPixelOffset);
      double mapWidth = lastPixelOffset.x;
      // For example, a width of 8000 gives a shift of 1000 along the normalized bearing.
      double dx = mapWidth / 8.0f;
      lastPixelOffset = FileUtils.destinationPoint(location.getLatitude(), 
            location.getLongitude(), bearing, dx, lastPixelOffset);
      // destinationPoint returns the latitude in y and the longitude in x, hence the swapped order
      // here.
      destination.setLatLon(lastPixelOffset.y, lastPixelOffset.x);
      return destination;
   }
   
   @Override
   public final void centerOn(double latitude, double longitude) {
      // Degrees become E6 integers by multiplying by one million, and the cast truncates toward
      // zero; 10.5 becomes 10500000.
      this.setCenterE6((int)(latitude * 1E6), (int)(longitude * 1E6));
   }
   
   @Override
   public final void setCenterE6(int latE6, int lonE6) {
      // position is created in onCreate, so this method must not run before onCreate.
      position.setLongitude(lonE6/1E6);
      position.setLatitude(latE6/1E6);
      centerLatE6 = latE6;
      centerLonE6 = lonE6;
      trackCenter.latE6 = latE6;
      trackCenter.lonE6 = lonE6;
      // The projection and the internal center fields are updated even while the Brinotor view
      // does not exist yet.
      cameraController.setCenterAndZoom(latE6, lonE6, zoom);
      if (getMapView() != null) {
         // The NMS view jumps to the new center at zoomLevel without animation.
         getMapView().moveToLocation(position, zoomLevel, false);
      }
   }
   
   @Override
   public final void centerOnPoint(GeoPoint point) {
      this.setCenterE6(point.latE6, point.lonE6);
   }
   
   @Override
   public final int setZoomLevel(int intZoom) {
      // The base class runs first; zoomLevel mirrors the requested level as a float for the NMS
      // view.
      super.setZoomLevel(intZoom);
      zoomLevel = (float)intZoom;
      if (getMapView() != null) {
         getMapView().moveToZoom(zoomLevel, false);
      }
      // Every overlay of the app's map fragment gets the resulting zoom as its start index, and
      // that zoom is also returned.
      for (OverlayBase overlay : AFTrack.mapFragment.layerViews) {
         overlay.setStartIndex(zoom);
      }
      return zoom;
   }
   
   @Override
   public final void zoomIn() {
      // The NMS view animates one step first; the field is then clamped at 19, so 19 becomes 20
      // and then 19 again before setZoomLevel applies it.
      if (getMapView() != null) {
         getMapView().zoomInAnimated(true);
      }
      zoom++;
      if (zoom > 19) { zoom = 19; }
      zoom = setZoomLevel(zoom);
   }

   @Override
   public final void zoomOut() {
      if (getMapView() != null) {
         getMapView().zoomOutAnimated(true);
      }
      zoom--;
      // The lower clamp is 4, so zooming out at level 4 keeps 4.
      if (zoom < 4) { zoom = 4; }
      zoom = setZoomLevel(zoom);
   }

   /**
    * @return NMSMapView instance or null, if not initialized yet
    */
   public final NMSMapView getMapView() {
     // Stays null until onCreateView finds the child fragment, and also while that fragment has no
     // view.
     return mapFragment == null ? null : mapFragment.getMapView();
   }

   /**
    * Identifier of device's depth unit 
    * @param index 0=meters, 1=feet, 2=fathom
    */
   public final void updateDepthUnit(int index) {
      // The label is the localized depth_unit text plus the unit name; indexes outside 0 to 2
      // leave the previous label in place.
      switch (index) {
         case 0:
            depthUnitLabel = AFTrack.getContext().getResources().getText(R.string.depth_unit) + " Meter";
            break;
         case 1:
            depthUnitLabel = AFTrack.getContext().getResources().getText(R.string.depth_unit) + " Feet";
            break;
         case 2:
            depthUnitLabel = AFTrack.getContext().getResources().getText(R.string.depth_unit) + " Fathom";
            break;
         default:
            break;
      }
   }

   /**
    * Updates map specific preferences.
    */
   @Override
   public final void updateFromPrefs() {
      // Without an activity nothing is read, not even the base class preferences.
      if (getActivity() == null) { return; }
      super.updateFromPrefs();
      // The default zoom replaces any current zoom; values below 2 are replaced by 10 further
      // down.
      this.zoom = FileUtils.defaultZoom(getActivity());
      zoomLevel = (float)zoom;
      String radius;
      radius = AppUtils.getStringPreference("virtualpositionradius", "5");
      try {
         // The preference is in kilometers, so "5" gives 5000 m; text that is not a number falls
         // back to 5000.
         virtualRadiusMeters = Integer.parseInt(radius) * 1000;
      } catch (NumberFormatException e) {
         virtualRadiusMeters = 5000;
      }
      FileUtils.initUnitPrefs(AFTrack.getContext());
      Context context = AFTrack.getContext();
      String prefix = MapPrefs.scanDir;
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      preferences.getBoolean("mapdoubletap", false);
      if (zoom < 2) { zoom = 10; zoomLevel = (float)zoom; }
      // The screen stays on if the preference asks for it or a reset is pending.
      contentParent.setKeepScreenOn(FileUtils.isKeepScreenOnEnabled(AFTrack.getContext())
            || pendingReset);
   }

   /**
    * Called when the fragment is created.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The position and the projection must exist before any setCenterE6 call, which writes to
      // both.
      position = new NMSLocationCoordinate2D(0,0,10);
      cameraController = new NativeProjection(zoom);
      lastMode = 1;
   }   

   /**
    * Called when the view of the fragment gets created.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
      super.onCreateView(inflater, container, savedState);
      // Any previously held base map view is saved and released, so only the Brinotor view is
      // active in this fragment.
      contentParent = (ViewGroup)inflater.inflate(R.layout.map_brinotor, container, false);
      // Any base map view held earlier is saved and released, so only the NMS child view remains
      // in use.
      if (mapView != null)
      {
         mapView.saveAndRelease();
         mapView = null;
      }
      // The child fragment comes from the inflated layout's container; if it is missing,
      // getMapView returns null and every NMS call is skipped.
      mapFragment = (NMSMapFragment)getChildFragmentManager().findFragmentById(R.id.childmap_container);
      ViewGroup pnlView = (ViewGroup)contentParent.findViewById(R.id.myMapView);
      // A small spinner fills a centered RelativeLayout that is added to the map panel;
      // onViewCreated and onDestroyView hide it.
      loadingBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
      loadingBar.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      loadingBar.setLayoutParams(params);
      RelativeLayout layout = new RelativeLayout(getActivity());
      layout.setGravity(Gravity.CENTER);
      layout.addView(loadingBar);
      pnlView.addView(layout, params);
      
      loadStep = 0;
      // loadStep is reset before the background thread starts, and that thread runs UiTaskRunnable
      // with code 2 and this fragment.
      Thread changeThread = new Thread(new UiTaskRunnable(2, this));
      changeThread.start();
      
      // The base class wires its views after inflation; the map buttons are hidden in fullscreen.
      super.initViews(contentParent);
      setMapButtonsVisible(!AFTrack.fullscreen);
      
      // Language, mode and tokens are set on the shared settings before initializeWithSettings,
      // whose result is reported to a DialogCallback.
      NMSSettings settings = NMSSettings.settings();
      settings.setLanguage(NMSEnum.NMSLanguage.NMSLanguageEnglish);
      settings.setMode(NMSEnum.NMSFrameworkMode.NMSFrameworkModeProduction);
      settings.setProjectToken("YOUR_BRINOTOR_PROJECT_TOKEN");
      settings.setPrivateKey("YOUR_BRINOTOR_PRIVATE_KEY");
      settings.setConfigurationToken("YOUR_BRINOTOR_CONFIGURATION_TOKEN");
      BrinotorMobileServices.initializeWithSettings(settings, new DialogCallback(2, this));
      BrinotorMobileServices.version();
      return contentParent;
   }

   /**
    * Called when the view gets destroyed.
    */
   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // The layout listener is removed only if the NMS view still exists.
      if (getMapView() != null) {
         getMapView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      }
      if (loadingBar != null) {
         loadingBar.setVisibility(View.INVISIBLE);
      }
      // The base map view is released if present and cleared in every case.
      if (mapView != null)
      {
         mapView.saveAndRelease();
      }
      mapView = null;
   }
   
   @Override
   public final void onResume() {
      super.onResume();
   }
   
   @Override
   public final void onStart() {
      super.onStart();
   }
   
   /**
    * Executed after fragment has been initialized and gets visible now.
    */
   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      // One listener handles both gestures and double taps.
      MapGestureListener multiTouchListener = new MapGestureListener(this, 0);
      gestureDetector = new GestureDetectorCompat(getActivity(), multiTouchListener);
      gestureDetector.setOnDoubleTapListener(multiTouchListener);
      if (loadingBar != null) {
         loadingBar.setVisibility(View.INVISIBLE);
      }
      depthUnitLabel = "";
      NMSMapView mapView = getMapView();
      // The size is read now and may still be 0 before layout, in which case computeCenter returns
      // the raw location.
      if (getMapView() != null) {
         viewWidth = contentParent.getWidth();
         viewHeight = contentParent.getHeight();
         layoutListener = new OwnerLayoutListener(this);
         mapView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      }
      NMSMapSettings mapSettings = (mapView != null) ? mapView.getSettings() : null;
      if (mapSettings != null) {
         // The enum ordinal of the depth unit is used directly as updateDepthUnit's index.
         updateDepthUnit(mapSettings.getDepthUnit().ordinal());
      }
      if (mapView != null) {
         // Camera moves and touches on the NMS view are routed to listeners bound to this
         // fragment.
         mapView.setOnCameraMove(new CameraChangeListener(this, mapView));
         mapView.setOnTouchListener(new MapTouchListener2(this, mapView));
      }
      
      // The services listeners are registered even when no NMS view exists.
      BrinotorMobileServices.setOnRefreshProducts(new ProductRefreshListener());
      BrinotorMobileServices.setOnAuthentication(new AuthenticationListener());
      // mapReady is set only after all listeners are in place.
      mapReady = true;
   }
}
