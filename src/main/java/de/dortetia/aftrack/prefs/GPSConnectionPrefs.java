/*
 * Lists saved GPS connection entries and keeps them in the "connections" string set of the
 * "gpsconnection_prefs" file. onCreate copies the stored set into the adapter's items. onStop
 * writes the current items back as a new set, so changes made through the adapter while the screen
 * is open are saved when it stops.
 */
package de.dortetia.aftrack.prefs;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.ui2.MultiTypeListAdapter;

import app.map5.ClickHandler;

import app.elevation.MapAttributeParser;

public class GPSConnectionPrefs extends ListActivity {
    public MultiTypeListAdapter adapter;

    @Override
    public void attachBaseContext(Context newBase) {
        final String appLanguage = AFTrack_App.getAppLanguage();
        final String locale = Locale.getDefault().getLanguage();
        if (appLanguage.equals(locale))
            super.attachBaseContext(newBase);
        else
            super.attachBaseContext(MapAttributeParser.getLocaleResources(appLanguage, newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_gps);

        View empty = findViewById(R.id.empty);
        getListView().setEmptyView(empty);

        // The adapter is kept in a field so that onStop can read its items.
        setListAdapter(adapter = new MultiTypeListAdapter(this));

        Button add = (Button) findViewById(R.id.addconn);
        add.setOnClickListener(new ClickHandler(this, 5));
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("gpsconnection_prefs", 0);
        // The stored set has no defined order, so the list order isn't guaranteed to stay the same
        // across launches.
        adapter.items.addAll(prefs.getStringSet("connections", new HashSet<String>()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("gpsconnection_prefs", 0);
        Set<String> connections = new HashSet<String>();
        // Each item is turned into text with String.valueOf, and equal strings collapse into one
        // entry in the set; apply then writes in the background.
        for (Object connection : adapter.items)
            connections.add(String.valueOf(connection));
        prefs.edit().putStringSet("connections", connections).apply();
    }
}
