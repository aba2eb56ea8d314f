/*
 * Hosts the dock bar as a fragment and exposes it to the rest of the app through static fields and
 * static methods, so other code can redraw, show or command the dock without holding a fragment
 * reference. onCreateView builds one DockView, stores it in the static dockView, and registers the
 * fragment as a listener on the default shared preferences; onDestroy unregisters it. Preference
 * changes either redraw the dock or reload its settings through reloadPrefs. The same visibility
 * rule is applied in onConfigurationChanged, onHiddenChanged and onResume. Long presses on the
 * overlay and settings icons open context menus whose item ids are decoded in
 * onContextItemSelected.
 */
package de.dortetia.aftrack.display;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.DockView;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

import app.track.MapInfo;
import app.track.MapManager;

import app.ui2.DockModeRunnable;

import app.files.FileUtils;

public class DockFragment
        extends Fragment
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reassigned in onCreate, onCreateView and onResume. The instance is retained across
     * configuration changes, so onCreateView and onResume pick up a recreated activity.
     */
    public static FragmentActivity hostActivity;

    /**
     * The one dock view shared by every static method below; until onCreateView has run it is
     * null, and each static helper checks for that first.
     */
    public static DockView dockView;
    /**
     * Dock placement read from FileUtils.getDockPosition; onCreateView passes it to the DockView
     * constructor.
     */
    public static int dockPosition;

    /**
     * After onCreateView this holds the same object as the static dockView.
     */
    public DockView view;

    /**
     * Gets all settings for the image_dock in one call
     */
    public static void reloadPrefs() {
        // The position is refreshed even when no view exists yet; the view then rereads its own
        // settings through getPrefs.
        dockPosition = FileUtils.getDockPosition(AFTrack.getAppContext());

        if (null != dockView) {
            dockView.getPrefs();
        }
    }

    /**
     * Redraws the image_dock in the dock modes 3, 4 and 5
     */
    public static void refreshDock() {
        // Calls that arrive before the view is created are silently ignored.
        if (null == dockView) {
            return;
        }

        // Only dock modes 3, 4 and 5 are redrawn here; in any other mode the call does nothing.
        if (dockView.getDockMode() == 4 ||
                dockView.getDockMode() == 3 ||
                dockView.getDockMode() == 5) {
            dockView.invalidate();
        }
    }


    /**
     * Shows the dock
     */
    public static void showDock() {
        if (null != dockView) {
            // Invalidating after making the view visible forces a redraw even if it was already
            // visible.
            dockView.setVisibility(View.VISIBLE);
            dockView.invalidate();
        }
    }

    /**
     * Runs a dock command in the main view thread
     *
     * @param command The dock command
     */
    public static void runOnDock(int command) {
        // The command is posted to the UI thread inside a DockModeRunnable, so callers on other
        // threads never touch the view directly.
        FragmentActivity activityToUse = hostActivity;
        if (null == dockView) {
            return;
        }

        activityToUse.runOnUiThread(new DockModeRunnable(command));
    }


    /**
     * Context menu creation
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    final View v,
                                    android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // The menu built depends on which icon was long-pressed: the overlay icon gets visibility
        // toggles and overlay lists, the settings icon gets settings entries.
        switch (v.getId()) {
            case R.id.imageOverlay:
                menu.setHeaderTitle("");
                MenuItem item;

                // Ids 101 to 106 are decoded in onContextItemSelected; each item's checked state
                // mirrors the stored setting, so selecting it inverts that setting.
                item = menu.add(0, 101, 0, R.string.wptvisible_title);
                item.setCheckable(true);
                item.setChecked(FileUtils.isWaypointVisible(AFTrack.getAppContext()));
                item.setEnabled(true);
                item = menu.add(0, 102, 0, R.string.trkvisible_title);
                item.setCheckable(true);
                // Track and area visibility are read straight from the default shared preferences
                // with a default of true; the other toggles go through FileUtils.
                item.setChecked(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("trackvisible", true));

                item = menu.add(0, 103, 0, R.string.rtevisible_title);
                item.setCheckable(true);
                item.setChecked(FileUtils.isRouteVisible(AFTrack.getAppContext()));

                item = menu.add(0, 104, 0, R.string.areavisible_title);
                item.setCheckable(true);
                item.setChecked(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("areavisible", true));

                item = menu.add(0, 106, 0, R.string.mapvisible_title);
                item.setCheckable(true);
                item.setChecked(FileUtils.isMapVisible(AFTrack.getAppContext()));

                Menu overlaySubMenu = menu.addSubMenu(0, 107, 0, R.string.menu_overlay);
                // The list holds what loadOverlays adds followed by the overlay map titles; entry
                // i gets item id 1001 + i, so the third entry (i = 2) gets 1003, which
                // onContextItemSelected turns back into 2.
                ArrayList<String> tabMaps = new ArrayList<>();
                MapManager.loadOverlays(tabMaps);
                for (MapInfo mf : MapManager.overlayMaps) {
                    tabMaps.add(mf.title);
                }
                for (int i = 0; i < tabMaps.size(); i++) {
                    item = overlaySubMenu.add(107, i + 1001, 0, tabMaps.get(i));
                    item.setCheckable(true);
                    item.setChecked((MapManager.selection == i));
                }
                // A second overlay submenu is only offered when a secondary map view exists; its
                // entries use group 108 and ids from 2001, and their checks also follow
                // MapManager.selection.
                if (null != MapManager.secondaryMapView) {
                    overlaySubMenu = menu.addSubMenu(0, 108, 0, R.string.menu_overlay);
                    for (int i = 0; i < tabMaps.size(); i++) {
                        item = overlaySubMenu.add(108, i + 2001, 0, tabMaps.get(i));
                        item.setCheckable(true);
                        item.setChecked((MapManager.selection == i));
                    }
                }
                break;

            case R.id.imageSettings:
                // These ids are not matched by any case in onContextItemSelected; they reach the
                // default branch, which returns false because their group is 0.
                menu.add(0, 20, 0, R.string.menu_simple_settings);
                menu.add(0, 8, 0, R.string.menu_gps_settings);
                menu.add(0, 9, 0, R.string.menu_display_settings);
                menu.add(0, 12, 0, R.string.menu_map_settings);
                menu.add(0, 11, 0, R.string.menu_http_settings);
                menu.add(0, 10, 0, R.string.menu_sms_settings);
                menu.add(0, 13, 0, R.string.menu_igc_settings);
                break;
        }
    }


    /**
     *  init
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // hostActivity is set before the DockView is built because the view is constructed with
        // it.
        view = null;
        this.getActivity().setRequestedOrientation(this.getActivity().getRequestedOrientation());

        this.getActivity().getRequestedOrientation();

        dockPosition = FileUtils.getDockPosition(AFTrack.getAppContext());

        hostActivity = getActivity();
        view = dockView = new DockView(hostActivity, dockPosition);

        // Registration uses the host activity's base context; onDestroy unregisters from the
        // preferences of the same context.
        android.preference.PreferenceManager.getDefaultSharedPreferences(hostActivity.getBaseContext()).registerOnSharedPreferenceChangeListener(this);
        FileUtils.initPreferences(AFTrack.getAppContext());
        // Preferences are initialised before reloadPrefs so the new view reads prepared values.
        reloadPrefs();

        return view;
    }


    /**
     * When the Dockfragment has been created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Attach
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Config changes
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // The dock is hidden when the rotation value is 1, a tab other than 0 is selected and the
        // screen is not large; otherwise it is shown and redrawn.
        if ((AFTrack.getDisplayRotation() == 1) &&
                (AFTrack.tabSelected != 0) &&
                (!AFTrack.isLargeScreen(getActivity()))) {
            dockView.setVisibility(View.GONE);
        } else {
            dockView.setVisibility(View.VISIBLE);
            showDock();
        }
    }


    /**
     * Context menu selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getMenuInfo();
        int id = item.getItemId();

        // When the handler runs, the item still carries its old checked state, so each toggle
        // branch stores the opposite value.
        switch (id) {
            case 101:  // toggle way point visibility
                if (item.isChecked()) {
                    FileUtils.setWaypointVisible(AFTrack.getAppContext(), false);
                } else {
                    FileUtils.setWaypointVisible(AFTrack.getAppContext(), true);
                }
                break;

            case 102:  // toggle track visibility
                if (item.isChecked()) {
                    FileUtils.setTrackVisible(AFTrack.getAppContext(), false);
                } else {
                    FileUtils.setTrackVisible(AFTrack.getAppContext(), true);
                }
                break;

            case 103:	 // toggle route visibility
                if (item.isChecked()) {
                    FileUtils.setRouteVisible(AFTrack.getAppContext(), false);
                } else {
                    FileUtils.setRouteVisible(AFTrack.getAppContext(), true);
                }
                break;

            case 104:	 // toggle area visibility
                if (item.isChecked()) {
                    FileUtils.setAreaVisible(AFTrack.getAppContext(), false);
                } else {
                    FileUtils.setAreaVisible(AFTrack.getAppContext(), true);
                }
                break;


            case 105:
                item.isChecked();
                throw new NullPointerException();


            case 106:    // toggle map visibility
                if (item.isChecked()) {
                    FileUtils.setMapVisible(AFTrack.getAppContext(), false);
                } else {
                    FileUtils.setMapVisible(AFTrack.getAppContext(), true);
                }
                break;


            // Selecting a submenu header itself needs no action; its entries are handled in the
            // default branch.
            case 107:     // overlay
            case 108:
                break;


            // Turning the anchor off passes null settings; turning it on passes the current map
            // settings.
            case 109:
                if (item.isChecked()) {
                    ((de.dortetia.aftrack.AFTrack) hostActivity).setAnchor(false, false, null);
                } else {
                    ((de.dortetia.aftrack.AFTrack) hostActivity).setAnchor(true, false, de.dortetia.aftrack.AFTrack.getMapSettings());
                }
                showDock();
                break;

            case 110:
                showDock();
                break;

            default:
                if (item.getGroupId() == 107) {
                    // The id is turned back into a list index, for example id 1002 gives index 1.
                    int newChoice = item.getItemId() - 1001;
                    // Tapping the checked overlay clears the selection with -1; tapping another
                    // one selects and stores its index.
                    if (item.isChecked()) {
                        MapManager.selectOverlay(-1);
                        FileUtils.setOverlaySelection(AFTrack.getAppContext(), -1);
                        showDock();
                    } else {
                        AFTrack.mapFragment.overlayLayer.setOverlaySelection(newChoice);
                        AFTrack.refreshMapView();
                        showDock();
                        FileUtils.setOverlaySelection(AFTrack.getAppContext(), newChoice);
                    }
                    return true;
                }
                // Entries of the secondary overlay submenu are consumed without action; items from
                // any other group return false.
                return item.getGroupId() == 108;
        }
        return true;
    }


    /**
     * Create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        AFTrack.getDisplayRotation();

        setRetainInstance(true);
    }


    /**
     * On destroy
     */
    @Override
    public void onDestroy() {
        // The listener added in onCreateView is removed before the fragment is destroyed.
        android.preference.PreferenceManager.getDefaultSharedPreferences(hostActivity.getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    /**
     * When the fragment is detached
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * When fragment is hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if ((AFTrack.getDisplayRotation() == 1) &&
                (AFTrack.tabSelected != 0) &&
                (!AFTrack.isLargeScreen(getActivity()))) {
            dockView.setVisibility(View.GONE);
        } else {
            dockView.setVisibility(View.VISIBLE);
            showDock();
        }
    }


    /**
     * When fragment is inflated
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }


    @Override
    public void onLowMemory() {
        Runtime rt = Runtime.getRuntime();
        rt.freeMemory();
        super.onLowMemory();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * When the fragment begins
     */
    @Override
    public void onResume() {
        super.onResume();
        hostActivity = getActivity();
        // hostActivity is refreshed first so static helpers use the activity that is now running,
        // then the same visibility rule as in onConfigurationChanged is applied.
        if ((AFTrack.getDisplayRotation() == 1) &&
                (AFTrack.tabSelected != 0) &&
                (!AFTrack.isLargeScreen(getActivity()))) {
            dockView.setVisibility(View.GONE);
        } else {
            dockView.setVisibility(View.VISIBLE);
            showDock();
        }
    }


    /**
     * Save instance
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     *  When a setting changes
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key is ignored; some platform versions report a clear of the preferences with a
        // null key.
        if (null == key) {return;}
        // Changes to these bookkeeping keys are ignored, compared case-insensitively; the two
        // selection keys below only redraw the dock, and any other key reloads all dock settings.
        if ((!key.equalsIgnoreCase("overlaymapselection")) &&
                (!key.equalsIgnoreCase("versionkey")) &&
                (!key.equalsIgnoreCase("wptmode")) &&
                (!key.equalsIgnoreCase("lastwpt")) &&
                (!key.equalsIgnoreCase("lastwptid")) &&
                (!key.equalsIgnoreCase("lastrouteid")) &&
                (!key.equalsIgnoreCase("lastareaid")) &&
                (!key.equalsIgnoreCase("lastwptgrpid")) &&
                (!key.equalsIgnoreCase("importdir")) &&
                (!key.equalsIgnoreCase("tabselected")) &&
                (!key.equalsIgnoreCase("maptabselection")) &&
                (!key.equalsIgnoreCase("offlinemapselection")) &&
                (!key.equalsIgnoreCase("offlinemapid")) &&
                (!key.equalsIgnoreCase("onlinemapselection")) &&
                (!key.equalsIgnoreCase("gps_isavailable")) &&
                (!key.equalsIgnoreCase("lasttrackid")) &&
                (!key.equalsIgnoreCase("runtrack")) &&
                (!key.equalsIgnoreCase("runroute")) &&
                (!key.equalsIgnoreCase("wpttabselection")) &&
                (!key.equalsIgnoreCase("ignoredate")) &&
                (!key.equalsIgnoreCase("zoomlevel")) &&
                (!key.equalsIgnoreCase("nvc_name1")) &&
                (!key.equalsIgnoreCase("nvc_name2")) &&
                (!key.equalsIgnoreCase("nvc_mail")) &&
                (!key.equalsIgnoreCase("nvc_cd")) &&
                (!key.equalsIgnoreCase("ovltrans")) &&
                (!key.equalsIgnoreCase("areatrans")) &&
                (!key.equalsIgnoreCase("runtrackonstart")) &&
                (!key.equalsIgnoreCase("savetrackonstop")) &&
                (!key.equalsIgnoreCase("usemockprovider")) &&
                (!key.equalsIgnoreCase("last_intent")) &&
                (!key.equalsIgnoreCase("workassmsprovider"))) {
            if (key.equalsIgnoreCase("lasttrackselection") ||
                    (key.equalsIgnoreCase("lastrouteselection"))) {
                dockView.invalidate();
            } else {
                DockFragment.reloadPrefs();
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        if (isFragmentVisible_) {
            getActivity();
        }
    }
}
