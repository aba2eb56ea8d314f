package de.dortetia.aftrack.display;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.TabHost;

import app.ui2.MessageToast;
import app.ui2.NavigationListener;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.DisplayPrefs;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.HTTPPrefs;
import de.dortetia.aftrack.prefs.IGCPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;
import de.dortetia.aftrack.prefs.SMSPrefs;
import de.dortetia.aftrack.prefs.ShortPrefs;

/**
 * Settings screen whose tabs are the settings activities: 0 easy, 1 GPS, 2 display, 3 map, 4
 * HTTP, 5 SMS, 6 IGC. The "set" extra opens a tab (20 easy, 8 GPS, 9 display, 12 map, 11 HTTP,
 * 10 SMS, 13 IGC); the action bar list switches between them.
 */
public class SettingsTabActivity extends TabActivity {

	public static final Class<?>[] PAGES = {ShortPrefs.class, GPSPrefs.class, DisplayPrefs.class, MapPrefs.class,
			HTTPPrefs.class, SMSPrefs.class, IGCPrefs.class};

	public TabHost tabHost;
	/** Asks for the permissions the HTTP and SMS tabs need. */
	public MessageToast messageToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabHost = getTabHost();
		CharSequence[] titles = getResources().getTextArray(R.array.list_menu_settings);
		for (int i = 0; i < PAGES.length; i++) {
			CharSequence title = i < titles.length ? titles[i] : PAGES[i].getSimpleName();
			tabHost.addTab(tabHost.newTabSpec("tab" + i).setIndicator(title)
					.setContent(new Intent(this, PAGES[i])));
		}
		int set = getIntent().getExtras() != null ? getIntent().getExtras().getInt("set", 20) : 20;
		int tab = 0;
		for (int i = 0; i < SettingsTabFragmentActivity.SETS.length; i++) {
			if (SettingsTabFragmentActivity.SETS[i] == set)
				tab = i;
		}
		tabHost.setCurrentTab(tab);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(new ArrayAdapter<>(actionBar.getThemedContext(),
					android.R.layout.simple_spinner_dropdown_item, titles), new NavigationListener(this, 1));
			actionBar.setSelectedNavigationItem(tab);
			tabHost.getTabWidget().setVisibility(android.view.View.GONE);
		}
	}
}
