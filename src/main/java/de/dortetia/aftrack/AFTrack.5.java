package de.dortetia.aftrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import java.util.ArrayList;
import java.util.HashMap;
import app.ui.AFTrackCallbacks;
import app.ui.AlertClickListener;
import app.ui.DialogButtonListener;
import app.ui.DrawerToggle;
import app.ui.MultiChoiceClickListener;
import app.ui.TrackLayoutListener;

import app.track.LabelItem;
import app.track.TrackManager;
import app.track.WaypointManager;
import app.track.MapInfo;
import app.track.MapManager;

import app.ui2.BaseDialog;
import app.ui2.DepthSeekBarListener;
import app.ui2.DepthUnitDialogListener;
import app.ui2.EasyViewToggleListener;
import app.ui2.MapLayoutDialog;
import app.ui2.MapModeToggleListener;
import app.ui2.BrinotorMapFragment;

import app.gps.TrackingHost;

import app.settings.EditorApplyHelper;

import app.log.GeoPoint;

import app.util.FileUtils;

/**
 * Activity hosting the map, dock and tab fragments. Most state is static, so it is shared by every
 * instance and outlives a recreated activity.
 */
public class AFTrack extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackingHost {
   
   public boolean fragmentsDetached = false;
   
   public static Fragment secondaryFragment;
   /**
    * Remembers the last non-zero tab; getwptfrommap stores it here before forcing tab 0.
    */
   public static int subTabSelected = 1;
   
   public static int tabSelected;
   
   public static MapFragmentBase mapFragment;
   public static Fragment currentFragment;
   public ImageView fullscreenIcon;
   public ImageView alarmImage;
   public ImageView menuImageLeft;
   public ImageView centerButton;
   public ImageView compassButton2;
   public static int defaultViewMode = 0;
   public static int mapState = 0;
   public static int gpsFix;
   public static boolean routeAutoRestart;
   public static boolean isGpsEnabled = true;
   public static boolean isFinishing = false;
   public static boolean resumed = false;
   /**
    * Starts at -1 until the first configuration change sets it. It becomes 1 when width <= height
    * and 0 otherwise, so a 5 must come from elsewhere.
    */
   public static int lastDirection = -1;
   
   public float[] accelValues;
   public float[] magnetValues;
   public static Location anchorLocation = new Location("Anchor");
   public RelativeLayout mapContainer;
   public boolean isRotated;
   public final int customAction;
   public final String appName;
   public final float[] rotationMatrix;
   public static TrackManager alarmSettings;
   public int lastPanelState;
   public IntentFilter intentFilter;
   public boolean serviceBound;

   public static ArrayList pluginList;
   public static ArrayList overlayPluginList;
   public static MapManager mapLoader;
   
   public ArrayList pendingItems;
   public DrawerToggle dialogHelper;
   public ArrayList listenerList;
   
   /**
    * Rebuilds the whole layout for the new configuration while keeping the existing fragment
    * instances.
    */
   @Override
   public final void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      // in state 5 the layout is only rebuilt while in multi-window mode
      if (lastDirection == 5) {
         boolean isInMultiWindow = false;
         // isInMultiWindowMode exists only from API 24. Below that the flag stays false, so state
         // 5 always returns early.
         if (Build.VERSION.SDK_INT >= 24) {
            Context context = this;
            // Unwraps ContextWrapper layers until the first Activity in the chain is reached.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
               context = ((ContextWrapper) context).getBaseContext();
            }
            Activity act = context instanceof Activity ? (Activity) context : null;
            isInMultiWindow = act.isInMultiWindowMode();
         }
         
         if (!isInMultiWindow) return;
      }
      
      this.invalidateOptionsMenu();
      
      Display display = this.getWindowManager().getDefaultDisplay();
      // A square display counts as portrait, e.g. 1080x1080 gives 1.
      boolean notInBrinotor = display.getWidth() <= display.getHeight();
      lastDirection = notInBrinotor ? 1 : 0;
     
      FragmentManager manager = this.getSupportFragmentManager();
      
      // Fragments are detached before setContentView so their views are torn down. They are
      // attached again afterwards so they build views in the new layout. The state-loss commit
      // lets this run even after state has been saved.
      if (resumed) {
         FragmentTransaction transaction = manager.beginTransaction();
         transaction.detach(AFTrack.currentFragment);
         transaction.detach(AFTrack.mapFragment);
         if (AFTrack.secondaryFragment != null) {
            transaction.detach(AFTrack.secondaryFragment);
         }
         transaction.commitAllowingStateLoss();
      }
      
      setContentView(de.dortetia.aftrack.lite.R.layout.main);
      
      if (resumed) {
         FragmentTransaction transaction = manager.beginTransaction();
         transaction.attach(AFTrack.currentFragment);
         transaction.attach(AFTrack.mapFragment);
         if (AFTrack.secondaryFragment != null) {
            transaction.attach(AFTrack.secondaryFragment);
         }
         transaction.commitAllowingStateLoss();
      }
      
      // Runs the attach now so the fragment views exist before initViews and switchPanel look them
      // up.
      this.getSupportFragmentManager().executePendingTransactions();
      
      this.initViews();
      this.switchPanel(tabSelected);
      this.dialogHelper.onConfigurationChanged(config);
      refreshMapView();
      this.updatePanelVisibility(tabSelected);
      
      // Fullscreen is only toggled while resumed. Otherwise just the flag is set.
      if (AFTrack.resumed) {
         this.toggleFullscreen();
      } else {
         this.fragmentsDetached = true;
      }
      
      Display display1 = this.getWindowManager().getDefaultDisplay();
      
      RelativeLayout container = (RelativeLayout)this.findViewById(de.dortetia.aftrack.lite.R.id.map_fragment);
      int containerWidth = container.getWidth();
      int containerHeight = container.getHeight();
      int fragmentWidth = mapContainer.getWidth();
      int rotation = getScreenOrientation(display1);
      
      ViewTreeObserver observer = container.getViewTreeObserver();
      // Sizes read above may still be from before layout. The listener and the posted runnable act
      // after the new layout pass has measured the container.
      observer.addOnGlobalLayoutListener(new TrackLayoutListener(this, container));
      
      container.post(new android.support.v4.media.j_2(this, container, display1, 1));
   }
   
   @Override
   public final boolean onContextItemSelected(MenuItem item) {
      int iq = item.getItemId();
      // Ids 102 to 117 are the numeric context items. isChecked is the state before the tap, so a
      // checked item means the option is being turned off.
      switch(iq) {
         // Course-up and target-up exclude each other. Enabling one clears the other, while
         // disabling touches only itself.
         case 102:
            if(item.isChecked())
            {
               FileUtils.setCourseUp(getContext(), false);
            }
            else
            {
               FileUtils.setCourseUp(getContext(), true);
               FileUtils.setTargetUp(getContext(), false);
            }
            return true;
         case 103:
            if(item.isChecked())
            {
               FileUtils.setShowCompass(getContext(), false);
            }
            else
            {
               FileUtils.setShowCompass(getContext(), true);
            }
            return true;
         case 104:
            if(item.isChecked())
            {
               FileUtils.setShowScale(getContext(), false);
            }
            else
            {
               FileUtils.setShowScale(getContext(), true);
            }
            return true;
         case 105:
            if(item.isChecked())
            {
               FileUtils.setShowGrid(getContext(), false);
            }
            else
            {
               FileUtils.setShowGrid(getContext(), true);
            }
            return true;
         case 106: {
            if (item.isChecked()) {
               mapFragment.waypointOverlay.setVisibility(false);
            } else {
               mapFragment.waypointOverlay.setVisibility(true);
            }
            
            refreshMapView();
            return true;
         }
         case 107:
            if(item.isChecked())
            {
               FileUtils.setShowCrosshair(getContext(), false);
            }
            else
            {
               FileUtils.setShowCrosshair(getContext(), true);
            }
            return true;
         case 108: {
            AlertDialog.Builder maptitle = new AlertDialog.Builder(this);
            maptitle.setTitle(de.dortetia.aftrack.lite.R.string.menu_overlay);
            
            // base maps first, then the titles of the overlay maps
            ArrayList mylist = new ArrayList(MapManager.restrictedMaps);
            ArrayList all_maps = MapManager.overlayMaps;
            
            MapInfo m;
            for (int i = 0; i < all_maps.size(); i++) {
               m = (MapInfo) all_maps.get(i);
               mylist.add(m.title);
            }
            CharSequence[] csa = new String[mylist.size()];
            boolean[] checkedItems = new boolean[mylist.size()];
            
            for (int i = 0; i < mylist.size(); i++) {
               csa[i] = (CharSequence) mylist.get(i);
               // Indices cover the restricted maps followed by the overlay titles. Only the entry
               // equal to MapManager.selection starts checked.
               checkedItems[i] = (MapManager.selection == i);
            }
            
            maptitle.setMultiChoiceItems(csa, checkedItems, new MultiChoiceClickListener(0));
            AlertDialog maptitleAlert = maptitle.create();
            maptitleAlert.show();
            
            return true;
         }
         case 109:
         {
            SharedPreferences.Editor prefs;
            if (item.isChecked()) {
               prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
               // Night mode is stored only as a shared preference. Whatever listens for that key
               // applies it.
               prefs.putBoolean("nightmode", false);
            } else {
               prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
               prefs.putBoolean("nightmode", true);
            }
            EditorApplyHelper.applyOrCommit(prefs);
            return true;
         }
         case 110: {
            if (item.isChecked()) {
               // Turning the anchor off also clears the GPS layer marker. Turning it on sets the
               // anchor from the current map settings, then marks anchorLocation.
               setAnchor(false, false, null);
               mapFragment.gpsLayer.setLocation(null);
            } else {
               setAnchor(true, false, getMapSettings());
               mapFragment.gpsLayer.setLocation(new GeoPoint(AFTrack.anchorLocation));
            }
            
            refreshMapView();
            return true;
         }
         case 111:
            refreshMapView();
            return true;
         case 112:
            openDialog(7);
            return true;
         case 113: {
            BaseDialog.createProfileDialog(this, new AFTrackCallbacks(this)).show();
            return true;
         }
         case 114: {
            LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
            AlertDialog.Builder layoutBuilder = new AlertDialog.Builder(this);
            PreferenceManager.getDefaultSharedPreferences(this);
            getSharedPreferences("map_layout", 0);
            View layoutView = inflater.inflate(de.dortetia.aftrack.lite.R.layout.dialog_brinotor_map_styles, null);
            MapLayoutDialog.activity = this;
            layoutBuilder.setTitle(de.dortetia.aftrack.lite.R.string.menu_layout);
            NMSMapSettings settings = ((BrinotorMapFragment) mapFragment).getMapView().getSettings();
            settings.getType();
            Switch typeSwitch = (Switch) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.switchType);
            typeSwitch.setChecked(settings.getMapMode() != NMSEnum.NMSMapMode.NMSMapModeDefault);
            typeSwitch.setOnCheckedChangeListener(new MapModeToggleListener());
            NMSEnum.NMSDepthUnit depthUnit = settings.getDepthUnit();
            TextView depthLabel = (TextView) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.tv_depth);
            depthLabel.setText(getResources().getText(de.dortetia.aftrack.lite.R.string.dock_gps_depth_label));
            depthLabel.setOnClickListener(new DepthUnitDialogListener(this, depthUnit));
            Switch easySwitch = (Switch) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.switchEasy);
            easySwitch.setChecked(((BrinotorMapFragment) mapFragment).getMapView().getSettings().isEasyViewEnabled());
            easySwitch.setOnCheckedChangeListener(new EasyViewToggleListener());
            TextView safetyText = (TextView) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.textsafety);
            SeekBar safetyBar = (SeekBar) layoutView.findViewById(de.dortetia.aftrack.lite.R.id.seekBarSafety);
            int depthAreasMax = settings.getDepthAreasMax();
            settings.getDepthAreasMin();
            int depthAreas = settings.getDepthAreas();
            safetyBar.setProgress(depthAreas);
            safetyBar.setMax(depthAreasMax);
            // The unit suffix is picked by depthUnit.ordinal(), so entryvalues_list_depthmeasure
            // must list units in NMSDepthUnit enum order.
            safetyText.setText(depthAreas + MapLayoutDialog.activity.getResources()
                  .getStringArray(de.dortetia.aftrack.lite.R.array.entryvalues_list_depthmeasure)[depthUnit.ordinal()]);
            safetyBar.setOnSeekBarChangeListener(new DepthSeekBarListener(safetyText));
            layoutBuilder.setView(layoutView);
            layoutBuilder.setPositiveButton(de.dortetia.aftrack.lite.R.string.ok, new DialogButtonListener(4));
            layoutBuilder.create().show();
            return true;
         }
         case 115:
            if(item.isChecked())
            {
               FileUtils.setTargetUp(getContext(), false);
            }
            else
            {
               // Mirror of case 102: target-up on forces course-up off.
               FileUtils.setTargetUp(getContext(), true);
               FileUtils.setCourseUp(getContext(), false);
            }
            return true;
         case 116: {
            // The list is cleared and reloaded each time so the picker shows the current overlay
            // plugins and no duplicates build up.
            overlayPluginList.clear();
            loadOverlayPlugins();
            AlertDialog.Builder pPickerBuilder = new AlertDialog.Builder(this);
            pPickerBuilder.setTitle(de.dortetia.aftrack.lite.R.string.menu_overlay_plugin);
            
            CharSequence[] pPickerChoice = new CharSequence[overlayPluginList.size()];
            for (int i = 0; i < overlayPluginList.size(); i++) {
               pPickerChoice[i] = (CharSequence) ((HashMap) overlayPluginList.get(i)).get("label");
            }
            
            pPickerBuilder.setItems(pPickerChoice, new AlertClickListener(this, 11));
            AlertDialog betaProfPicker = pPickerBuilder.create();
            betaProfPicker.show();
            return true;
         }
         case 117:
            
            if (item.isChecked()) {
               setWindAlarm(false);
               
            } else setWindAlarm(true);
            
            refreshMapView();
            return true;
      }
      
      // Items that break out of this switch reach the tail below. Items that return skip it.
      switch (item.getItemId()) {
         // Each dock entry sets orientation mode 0 to 6, then re-applies defaultViewMode to the
         // dock and the map.
         case de.dortetia.aftrack.lite.R.id.dock_none: {
            setOrientationMode(0);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_track: {
            setOrientationMode(1);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_profile: {
            setOrientationMode(2);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_route: {
            setOrientationMode(3);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_wpt: {
            setOrientationMode(4);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_big: {
            setOrientationMode(5);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.dock_sat: {
            setOrientationMode(6);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            break;
         }
         case de.dortetia.aftrack.lite.R.id.getwpt_cancel: {
            if (mapFragment != null) mapFragment.switchContainer(0);
            mapState = 0;
            Context context = getApplicationContext();
            // Cancelling the waypoint pick resets mapState and also stops the corridor routing
            // alarm service.
            Intent ir = new Intent(context, CorridorRoutingAlarmService.class);
            stopService(ir);
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.getwptfrommap: {
            // Tab 0 is not stored, so a second pick from the map keeps the earlier tab in
            // subTabSelected.
            if (tabSelected != 0) {
               subTabSelected = tabSelected;
            }
            tabSelected = 0;
            switchPanel(tabSelected);
            
            if (MapFragmentBase.getMapMode() == 1 || MapFragmentBase.getMapMode() == 2) {
               WaypointManager.addCurrentLocationWaypoint();
            }
            
            if (mapFragment != null) mapFragment.switchContainer(0);
            // The current waypoint takes the map centre and the map time. Its index is then
            // reselected and persisted.
            WaypointManager.currentWaypoint.time = getMapSettings().getTime();
            WaypointManager.currentWaypoint.setLatitude(MapFragmentBase.getCenterLocation().getLatitude());
            WaypointManager.currentWaypoint.setLongitude(MapFragmentBase.getCenterLocation().getLongitude());
            WaypointManager.selectWaypointByIndex((int) WaypointManager.currentIndex);
            FileUtils.saveWaypointIndex(getContext(), WaypointManager.currentIndex);
            
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.goto_cancel: {
            setOrientationMode(gpsFix);
            DockFragment.runOnDock(defaultViewMode);
            mapFragment.setViewMode(defaultViewMode);
            
            setTrackingMode(0);
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.todo_routerestart:
         case de.dortetia.aftrack.lite.R.id.route_restart:
            routeAutoRestart = false;
            // fall through: a restart toggles the route like a cancel
         case de.dortetia.aftrack.lite.R.id.route_cancel: {
            toggleTracking();
            refreshMapView();
            break;
         }
         case de.dortetia.aftrack.lite.R.id.todo_gotowpt: {
            // Returning false leaves the item unconsumed when no waypoint is selected.
            if (WaypointManager.currentWaypoint == null) return false;
            
            setTrackingMode(2);
            // Saved here so goto_cancel can return to the mode active before navigation.
            gpsFix = defaultViewMode;
            if (isGpsEnabled) {
               setOrientationMode(4);
               DockFragment.runOnDock(defaultViewMode);
               mapFragment.setViewMode(defaultViewMode);
            }
            
            return true;
         }
         case de.dortetia.aftrack.lite.R.id.todo_newtrackstart: {
            TrackManager.createTrack();
            // The index is persisted before the null check. When no current track results,
            // recording is not started and false is returned.
            FileUtils.saveTrackIndex(getContext(), TrackManager.currentIndex);
            if (TrackManager.currentTrack() == null) {
               return false;
            }
            FileUtils.saveTrackId(getContext(), TrackManager.currentTrack().id);
            toggleRecording();
            refreshMapView();
            return true;
         }
         case de.dortetia.aftrack.lite.R.id.todo_routestart:
            
            toggleTracking();
            refreshMapView();
            
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_selectdock: {
            AlertDialog.Builder todoDockTitle = new AlertDialog.Builder(this);
            todoDockTitle.setTitle(de.dortetia.aftrack.lite.R.string.menu_selectdock);
            todoDockTitle.setItems(getResources().getTextArray(de.dortetia.aftrack.lite.R.array.list_menu_dock), new AlertClickListener(this, 7));
            AlertDialog todoDock = todoDockTitle.create();
            todoDock.show();
            return true;
         }
         case de.dortetia.aftrack.lite.R.id.todo_sendposition:
            sendPosition(getContext(), getMapSettings());
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_sendsmscommand:
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_setOsmColor: {
            // With no colours defined, no dialog is shown and the tail below still runs.
            if (alarmSettings.colors.size() > 0) {
               AlertDialog.Builder b2 = new AlertDialog.Builder(this);
               b2.setTitle(de.dortetia.aftrack.lite.R.string.menu_osmcolor);
               
               ArrayList mainlist = alarmSettings.colors;
               CharSequence[] auswahl = new CharSequence[mainlist.size()];
               for (int i = 0; i < alarmSettings.colors.size(); i++) {
                  LabelItem colorlabel = ((LabelItem) alarmSettings.colors.get(i));
                  auswahl[i] = colorlabel.text;
               }
               
               b2.setItems(auswahl, new AlertClickListener(this, 8));
               AlertDialog colorPicker = b2.create();
               colorPicker.show();
            }
            break;
         }
         case de.dortetia.aftrack.lite.R.id.todo_startPlugin:
            
            // Cleared and reloaded on every use. With exactly one plugin its dialog opens
            // directly, and with none nothing is shown.
            pluginList.clear();
            loadPlugins();
            if (pluginList.size() > 1) {
               AlertDialog.Builder pluginPickerBuilder = new AlertDialog.Builder(this);
               pluginPickerBuilder.setTitle(de.dortetia.aftrack.lite.R.string.menu_selectplugin);
               
               CharSequence[] pluginChoice = new CharSequence[pluginList.size()];
               for (int i = 0; i < pluginList.size(); i++) {
                  pluginChoice[i] = (CharSequence) ((HashMap) pluginList.get(i)).get("label");
               }
               
               pluginPickerBuilder.setItems(pluginChoice, new AlertClickListener(this, 9));
               AlertDialog pluginPicker = pluginPickerBuilder.create();
               pluginPicker.show();
            } else if (pluginList.size() == 1) {
               showPluginDialog(this);
            }
            return true;
         case de.dortetia.aftrack.lite.R.id.todo_trackstart:
            toggleRecording();
            refreshMapView();
            return true;
         default:
            // Ids not handled here go to the options-menu handler, so items shared with that menu
            // behave the same.
            return onOptionsItemSelected(item);
      }
      
      // The dock and map view mode are re-applied again only when tab 0 is showing.
      if (tabSelected == 0) {
         DockFragment.runOnDock(defaultViewMode);
         mapFragment.setViewMode(defaultViewMode);
      }
      return true;
   }
}
