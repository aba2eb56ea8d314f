/*
 * Routes search text typed in the lists screen to whichever list is showing: the waypoint list
 * inside the waypoint tabs, or the offline map list. Text changes filter as they arrive, and
 * submitting does nothing extra.
 */
package app.ui2;

import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.lite.R;

import app.files.FileUtils;

public  final  class QueryTextListener implements SearchView.OnQueryTextListener {
    public final ListsTabActivityFragment fragment;
    public final SearchView searchView;

    public QueryTextListener(ListsTabActivityFragment fragment, SearchView searchView) {
        this.fragment = fragment;
        this.searchView = searchView;

    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Tab 2 with waypoint sub-tab 1 filters the waypoint list hosted in the tabs fragment's
        // realtabcontent container, but only once that tab host exists.
        if (fragment.currentTab == 2 && FileUtils.getWptSubTab(fragment) == 1) {

            Fragment current = fragment.currentFragment;
            if (current instanceof WptTabsFragment) {
                WptTabsFragment tabsFragment = (WptTabsFragment) current;
                if (tabsFragment.tabHost != null) {
                    Fragment f = tabsFragment.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
                    if (f instanceof WaypointListFragment) {
                        WaypointListFragment listFragment = (WaypointListFragment) f;
                        listFragment.applyFilter(searchView, newText);
                    }
                }
                // Returns here once the current fragment is the tabs fragment, even when no list
                // was found, so the map check below is skipped.
                return true;
            }
        }
        // Tab 4 with map sub-tab 1 sends the text to the offline map list, which the lists
        // fragment shows directly as its current fragment.
        if (fragment.currentTab == 4 && FileUtils.getMapSubTab(fragment) == 1) {
            Fragment current = fragment.currentFragment;
            if (current instanceof OfflineMapListFragment) {
                OfflineMapListFragment offlineMapListFragment = (OfflineMapListFragment) current;
                offlineMapListFragment.applySearch(searchView, newText);
            }
        }
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Submitting is consumed without action, since filtering already ran on each change.
        return true;
    }
}
