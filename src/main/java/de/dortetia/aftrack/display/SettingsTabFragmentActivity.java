/*
 * Hosts one settings page at a time in a FrameLayout built in code. The page comes from the "set"
 * extra, mapped through SETS to a position, or from the saved selectedTab after recreation.
 * showTab swaps the page in the container and records selectedTab, which onSaveInstanceState
 * keeps. The HTTP and SMS positions ask for permissions through prepareTab before they are shown,
 * and results of request 100 are passed on to the page in the container.
 */
package de.dortetia.aftrack.display;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import app.settings.EasyPrefsFragment;
import app.settings.GpsSettingsFragment;
import app.settings.IgcPreferencesFragment;
import app.settings.ImportExportPrefsFragment;
import app.settings.MapPreferencesFragment;
import app.ui2.PermissionHelper;
import app.ui2.SettingsNavigationListener;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

/**
 * The settings screen. The action bar list picks the page: 0 easy, 1 GPS, 2 display, 3 map, 4
 * HTTP, 5 SMS, 6 IGC (R.array.list_menu_settings). The "set" extra opens a page: 20 easy, 8 GPS,
 * 9 display, 12 map, 11 HTTP, 10 SMS, 13 IGC. The pages set the result the main activity reads.
 */
public class SettingsTabFragmentActivity extends AppCompatActivity {

	/** The "set" value of each page. */
	public static final int[] SETS = {20, 8, 9, 12, 11, 10, 13};

	public int selectedTab;
	public int containerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		// A generated id lets the fragment manager find and replace the page in a container that
		// has no layout resource.
		containerId = View.generateViewId();
		container.setId(containerId);
		setContentView(container);

		// The default 20 selects the easy page; for example set 12 matches SETS[3] and opens the
		// map page.
		int set = getIntent().getIntExtra("set", 20);
		if (getIntent().getExtras() != null)
			set = getIntent().getExtras().getInt("set", set);
		// A "set" value not in SETS leaves position 0, the easy page.
		selectedTab = 0;
		for (int i = 0; i < SETS.length; i++) {
			if (SETS[i] == set)
				selectedTab = i;
		}
		// After recreation the saved position wins over the extra.
		if (savedInstanceState != null)
			selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
		int wanted = selectedTab;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(actionBar.getThemedContext(),
					android.R.layout.simple_spinner_dropdown_item, getResources().getTextArray(R.array.list_menu_settings));
			actionBar.setListNavigationCallbacks(adapter, new SettingsNavigationListener(this));
			actionBar.setSelectedNavigationItem(wanted);
		}
		// Pending transactions are run first, so a page restored or just committed is seen by
		// findFragmentById.
		getSupportFragmentManager().executePendingTransactions();
		// A page is added only when the container is empty, as on first start, or when selectedTab
		// no longer equals wanted after the action bar setup; otherwise the restored page stays.
		if (getSupportFragmentManager().findFragmentById(containerId) == null || selectedTab != wanted) {
			// Positions 4 and 5 are the HTTP and SMS pages.
			if (wanted == 4 || wanted == 5)
				prepareTab();
			showTab(wanted);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedTab", selectedTab);
	}

	/** The HTTP page starts its profile file chooser from this activity (request 100): the result goes to the page. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment page = getSupportFragmentManager().findFragmentById(containerId);
		// Other request codes are not passed on.
		if (requestCode == 100 && page != null)
			page.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Shows the page at position. */
	public void showTab(int position) {
		Fragment page;
		switch (position) {
			case 1:
				page = new GpsSettingsFragment();
				break;
			case 2:
				page = new ImportExportPrefsFragment();
				break;
			case 3:
				page = new MapPreferencesFragment();
				break;
			case 4:
				page = new app.settings.HttpPreferencesFragment();
				break;
			case 5:
				page = new app.settings.LoadingDialog();
				break;
			case 6:
				page = new IgcPreferencesFragment();
				break;
			// Position 0 and any unknown position give the easy page.
			default:
				page = new EasyPrefsFragment();
				break;
		}
		// Set before the commit so a state save that follows stores the new position.
		selectedTab = position;
		// The replace still runs when the state is already saved, but then it may be lost on
		// restore.
		getSupportFragmentManager().beginTransaction().replace(containerId, page).commitAllowingStateLoss();
	}

	/** The HTTP and SMS pages need the SMS, phone state and contacts permissions: asks for the missing ones. */
	public void prepareTab() {
		ArrayList<String> missing = new ArrayList<>();
		if (PermissionHelper.checkSmsPermission(this) != PackageManager.PERMISSION_GRANTED)
			missing.add(Manifest.permission.SEND_SMS);
		if (PermissionHelper.checkPhoneStatePermission(this) != PackageManager.PERMISSION_GRANTED)
			missing.add(Manifest.permission.READ_PHONE_STATE);
		if (PermissionHelper.checkContactsPermission(this) != PackageManager.PERMISSION_GRANTED)
			missing.add(Manifest.permission.READ_CONTACTS);
		// All missing permissions are asked for in one request; nothing is asked when none is
		// missing.
		if (!missing.isEmpty())
			PermissionHelper.requestPermissions(this, missing.toArray(new String[0]));
	}

	/** A settings page made from a preference screen resource. */
	public static class XmlPreferencesFragment extends PreferenceFragmentCompat {
		/**
		 * The resource id goes into the arguments because the framework keeps them when it
		 * recreates the fragment with its no-argument constructor.
		 */
		public static XmlPreferencesFragment create(int xml) {
			XmlPreferencesFragment fragment = new XmlPreferencesFragment();
			Bundle args = new Bundle();
			args.putInt("xml", xml);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(requireArguments().getInt("xml"), rootKey);
		}
	}
}
