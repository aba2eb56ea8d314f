/*
 * Fragment hosting two waypoint tabs, groups at index 0 and waypoints at index 1, in a
 * FragmentTabHost nested in its own child fragment manager. The starting tab comes from an
 * incoming "waypoint" intent extra, or otherwise from the stored default. Later user switches save
 * the tab index to the "wpttabselection" preference. Menu actions and request 104 results are
 * forwarded to whichever child tab fragment is showing.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.lite.R;
import app.settings.EditorApplyHelper;
import app.files.FileUtils;

public class WptTabsFragment extends Fragment implements TabHost.OnTabChangeListener {
	/**
	 * Null until onViewCreated runs setup.
	 */
	public FragmentTabHost tabHost;	

	public WptTabsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wpt_tabs, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {	
		// Setup tabs	
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		
		// The order of the addTab calls fixes the indices used by setCurrentTab and stored in
		// preferences.
		tabHost.addTab(tabHost.newTabSpec("grp").setIndicator((String) getResources().getText(R.string.wpt_dialog_grp)),
				WaypointGroupFragment.class, null);

		tabHost.addTab(tabHost.newTabSpec("wpt").setIndicator((String) getResources().getText(R.string.wpt_dialog_pt)),
				WaypointListFragment.class, null);		
		int s=0;
		int sel = FileUtils.getDefaultTab(getActivity());
		/* get the extra information from the incoming intent */
		Intent it = getActivity().getIntent();
		// The intent's "waypoint" int, when present, overrides the default tab.
		if (it.hasExtra("waypoint")) {
			Bundle b = it.getExtras();
			s = b.getInt("waypoint", 0);
		} else /* initial selection */
			s = sel;			
		
		/* set the proper tab */
		tabHost.setCurrentTab(s);
		// Registered after setCurrentTab, so the initial selection does not trigger onTabChanged
		// and is not saved.
		tabHost.setOnTabChangedListener(this);		

	}

	@Override
	public void onTabChanged(String tabId) {
		// The index is saved only when the child manager knows a fragment tagged with tabId,
		// once its pending transactions have run.
		getChildFragmentManager().executePendingTransactions();
		if (getChildFragmentManager().findFragmentByTag(tabId) != null) {
			FragmentActivity activity = getActivity();
			int s = tabHost.getCurrentTab();
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			edit.putInt("wpttabselection", s);
			EditorApplyHelper.applyOrCommit(edit);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment f = getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		// Only the waypoint list tab handles menu items; with the group tab showing, the base
		// class handles them.
		if (f instanceof WaypointListFragment) {
			return ((WaypointListFragment)f).onOptionsItemSelected(item);
		} 
		
		return super.onOptionsItemSelected(item);
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only successful results for request 104 are passed on, and only when the group tab is
	    // showing.
	    if (requestCode == 104) {
	    	if (resultCode == Activity.RESULT_OK) {
	    		Fragment frg = getChildFragmentManager().findFragmentById(R.id.realtabcontent);
	    		if (frg instanceof WaypointGroupFragment) {
	    			((WaypointGroupFragment)frg).onActivityResult(requestCode, resultCode, data);
	    		}
	    	}
    	}
	}
}
