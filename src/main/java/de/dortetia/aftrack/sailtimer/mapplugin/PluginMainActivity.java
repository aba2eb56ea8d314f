/*
 * Shows, as groups of an expandable list, the chart plugins from a fixed catalog that are found
 * installed. onCreate builds the catalog and marks each entry whose package answers the plugin
 * pick action with the map plugin category and has a known installer. It then drops every unmarked
 * entry. onStart turns the remaining charts into groups with empty child lists and refreshes the
 * adapter, which is built on this activity's groups list and childrenMap.
 */
package de.dortetia.aftrack.sailtimer.mapplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.elevation.MapAttributeParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import mapplugin.EmptyItemClickListener;
import mapplugin.MapItem;
import mapplugin.MapPluginAdapter;

public class PluginMainActivity extends Activity {

  public ExpandableListView lv;
  public MapPluginAdapter adapter;

  /**
   * The adapter is built on this instance and childrenMap in onCreate, and onStart refills both in
   * place rather than replacing them.
   */
  public ArrayList<MapItem> groups;
  /**
   * Holds the catalog, which onCreate cuts down to the installed plugins.
   */
  public ArrayList<MapItem> charts;
  public HashMap<MapItem, List<MapItem>> childrenMap;

  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(MapAttributeParser.getLocaleResources(AFTrack_App.getAppLanguage(), base));
  }
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mapplugin_main);
    setTitle("NavPoint™ Chart Loader");

    lv = (ExpandableListView) findViewById(R.id.lvExp);
    OnItemClickListener listener = new EmptyItemClickListener();
    lv.setOnItemClickListener(listener);
    groups = new ArrayList<MapItem>();
    childrenMap = new HashMap<MapItem, List<MapItem>>();
    charts = new ArrayList<MapItem>();


    // Each entry's downloadUrl is compared below with the package names of the resolved plugin
    // activities.
    charts.add(new MapItem("1_1", "Canada Pacific Bundle", "de.example.aftrack.mapplugin.st.ca1", "CA Hydrographic Service", 51.2678, -128.735));
    charts.add(new MapItem("1_2", "Canada Atlantic Coast Bundle", "de.example.aftrack.mapplugin.st.ca2", "CA Hydrographic Service", 44.62, -63.50));
    charts.add(new MapItem("1_4", "Canada Great Lakes Bundle", "de.example.aftrack.mapplugin.st.ca4", "CA Hydrographic Service", 44.15, -82.3));
    charts.add(new MapItem("1_5", "Canada Quebec Bundle", "de.example.aftrack.mapplugin.st.ca5", "CA Hydrographic Service", 46.75, -71.3));
    charts.add(new MapItem("2_0_4", "USA Pacific Coast", "de.example.aftrack.mapplugin.st.us4", "USA-NOAA/NOS", 37.5,-123.2));
    charts.add(new MapItem("2_0_5", "USA Atlantic Coast", "de.example.aftrack.mapplugin.st.us5", "USA-NOAA/NOS", 40.2,-73.3));
    charts.add(new MapItem("2_0_6", "USA Gulf Coast", "de.example.aftrack.mapplugin.st.us6", "USA-NOAA/NOS", 29.0,-90.0));
    charts.add(new MapItem("2_0_7", "USA Great Lakes", "de.example.aftrack.mapplugin.st.us7", "USA-NOAA/NOS", 42.5,-84.7));
    charts.add(new MapItem("2_0_8", "USA Alaska", "de.example.aftrack.mapplugin.st.us8", "USA-NOAA/NOS", 59.8,-152.3));
    charts.add(new MapItem("3_0", "United Kingdom", "de.example.aftrack.mapplugin.st.uk", "UK Hydrographic Office", 51.5,1));
    charts.add(new MapItem("5_0", "New Zealand", "de.example.aftrack.mapplugin.st.nz", "NZ Crown Copyright", -41.4,174.7));


    // check if the maps are installed
    PackageManager pm = getPackageManager();
    ArrayList<MapItem> windyChartsInstalled = new ArrayList<MapItem>();

    PackageManager manager = getPackageManager();
    Intent mapsIntent = new Intent("aftrack.intent.action.PICK_PLUGIN");
    // FLAG_DEBUG_LOG_RESOLUTION makes the system log how this intent is resolved.
    mapsIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
    List<ResolveInfo> intents =
      manager.queryIntentActivities(mapsIntent, PackageManager.GET_RESOLVED_FILTER);
    for (int i = 0; i < intents.size(); i++) {
      ResolveInfo plugin = intents.get(i);
      ActivityInfo ai = plugin.activityInfo;
      if ( plugin.filter.hasCategory("aftrack.intent.category.MAP_PLUGIN")) {
        for (MapItem item : charts) {
          if (item.downloadUrl.equals(plugin.activityInfo.packageName)) {
            // getInstallerPackageName returns null when the installer is unknown, and such a
            // package is left unmarked.
            if( pm.getInstallerPackageName(plugin.activityInfo.packageName) != null) {
              // state 2: plugin is installed
              item.state = 2;
            }
          }
        }
      }
    }
    // The iterator's remove() deletes while walking; removing through the list inside a for-each
    // loop would throw ConcurrentModificationException. Afterwards charts holds only entries with
    // state 2.
    ListIterator<MapItem> it = charts.listIterator();
    while(it.hasNext()) {
      MapItem item = it.next();
      if (item.state != 2)
        it.remove();
    }

    // groups and childrenMap are still empty at this point; onStart, which runs after onCreate,
    // fills them.
    adapter = new MapPluginAdapter(this, groups, childrenMap);
    lv.setAdapter(adapter);
  }
  @Override
  public final void onStart() {
    super.onStart();
    // Each chart becomes a group with an empty child list stored under the group item, so the adapter
    // finds children by that item.
    groups.clear();
    // Clearing first stops a repeated onStart, after the activity was stopped, from adding every
    // chart twice. The plugin scan is not redone here.
    childrenMap.clear();
    for(MapItem item : charts) {
      groups.add(item);
      ArrayList<MapItem> t = new ArrayList<MapItem>();
      childrenMap.put(groups.get(groups.size()-1), t);
    }

    adapter.notifyDataSetChanged();
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    // Returning true without adding items shows a menu with no entries of its own.
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The switch has no cases, so every item goes to the superclass.
    switch (item.getItemId()) {
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onPause() {
    super.onPause();
  }



}
