/*
 * onCreate chooses the first list from the saved state or the "set" extra, fills the action bar
 * spinner with the five list titles and shows the list through showTab. showTab is the one place
 * that creates a list fragment and records it in currentTab, selectedTab and currentFragment,
 * which onSaveInstanceState and onActivityResult then read. The container's id is kept in the
 * saved state so the same id is used after the activity is recreated.
 */
package de.dortetia.aftrack.display;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.files.FileUtils;
import app.ui2.AreaListFragment;
import app.ui2.MapListFragment;
import app.ui2.NavigationListener;
import app.ui2.OfflineMapListFragment;
import app.ui2.RouteListFragment;
import app.ui2.TrackListFragment;
import app.ui2.WptTabsFragment;
import de.dortetia.aftrack.lite.R;

/**
 * The lists screen: 0 tracks, 1 routes, 2 waypoints, 3 areas, 4 maps (online or, with map sub-tab
 * 1, offline maps). The "set" extra opens a list (1 tracks, 2 routes, 3 waypoints, 4 and 6 areas,
 * 5 maps); the action bar list switches between them. The lists return their results to the main
 * activity themselves.
 */
public class ListsTabActivityFragment extends FragmentActivity {

	/**
	 * currentTab and selectedTab are always set together in showTab; only selectedTab is saved.
	 */
	public int currentTab;
	public int selectedTab;
	public Fragment currentFragment;
	/**
	 * Generated once and saved, so after recreation the fragment manager finds its container under
	 * the same id.
	 */
	public int containerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		containerId = savedInstanceState != null && savedInstanceState.containsKey("containerId")
				? savedInstanceState.getInt("containerId") : View.generateViewId();
		container.setId(containerId);
		setContentView(container);

		// A missing extra counts as 1, the tracks list.
		int set = getIntent().getExtras() != null ? getIntent().getExtras().getInt("set", 1) : 1;
		// Maps set to a tab: 1 to 0, 2 to 1, 3 to 2, 4 and 6 to 3, 5 to 4; values below 1 become 0
		// and values above 5 other than 6 become 4.
		selectedTab = set == 6 ? 3 : Math.max(0, Math.min(4, set - 1));
		if (savedInstanceState != null)
			selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
		int wanted = selectedTab;

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			CharSequence[] titles = {getText(R.string.menu_track), getText(R.string.menu_route), getText(R.string.menu_wpt),
					getText(R.string.menu_area), getText(R.string.menu_map)};
			actionBar.setListNavigationCallbacks(new ArrayAdapter<>(actionBar.getThemedContext(),
					android.R.layout.simple_spinner_dropdown_item, titles), new NavigationListener(this, 0));
			actionBar.setSelectedNavigationItem(wanted);
		}
		// currentFragment is a field of this new instance and is still null here, so the list is
		// always created anew in onCreate.
		if (currentFragment == null || currentTab != wanted)
			showTab(wanted);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedTab", selectedTab);
		outState.putInt("containerId", containerId);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (super.onMenuItemSelected(featureId, item))
			return true;
		// The action bar's home arrow closes the lists screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	/** The lists' file choosers (request 104) start from this activity: their result goes to the list shown. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 104 is passed on, and only when a list is shown.
		if (requestCode == 104 && currentFragment != null)
			currentFragment.onActivityResult(requestCode, resultCode, data);
	}

	/** Shows the list of tab. */
	public void showTab(int tab) {
		Fragment list;
		switch (tab) {
			case 1:
				list = new RouteListFragment();
				break;
			case 2:
				list = new WptTabsFragment();
				break;
			case 3:
				list = new AreaListFragment();
				break;
			case 4:
				// Map sub-tab preference 1 selects the offline map list; any other value selects
				// the online one.
				list = FileUtils.getMapSubTab(this) == 1 ? new OfflineMapListFragment() : new MapListFragment();
				break;
			default:
				list = new TrackListFragment();
				// Any other tab number, negative ones included, shows the tracks list and is
				// recorded as tab 0.
				tab = 0;
				break;
		}
		currentTab = tab;
		selectedTab = tab;
		currentFragment = list;
		FileUtils.hostActivity = this;
		// replace removes the previous list; commitAllowingStateLoss lets a switch go through even
		// after the state has been saved, without throwing.
		getSupportFragmentManager().beginTransaction().replace(containerId, list).commitAllowingStateLoss();
	}
}
