/*
 * Shows a list dialog for choosing which map tile cache to clear. The list starts with three fixed
 * entries, All, Offline Cache and Online Cache, followed by the names of the subdirectories of the
 * online cache directory, sorted with EntryComparator. A MapDialogClickListener receives the
 * adapter and handles the selection, and the cancel button goes to a ProblemReportDialogListener.
 */
package app.settings;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.tiles.EntryComparator;
import app.ui.MapDialogClickListener;
import util.TileMath;

public final class CacheClearDialogListener implements Preference.OnPreferenceClickListener {
    public final MapPreferencesFragment owner;

    public CacheClearDialogListener(MapPreferencesFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String item;
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
        builder.setTitle(owner.getResources().getText(R.string.mapset_clear));
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                        owner.getActivity(), android.R.layout.simple_list_item_1);
        adapter.add("All");
        adapter.add("Offline Cache");
        adapter.add("Online Cache");
        // one extra entry per online cache source directory
        String onlineDir = TileMath.getCacheDir(AFTrack.getAppContext(), "online");
        // Directory names are collected in a separate list so they can be sorted before they are
        // appended. Positions 0 to 2 of the adapter stay the fixed items, and later positions are
        // the sorted names.
        ArrayList<String> l = new ArrayList<String>();
        try {
            File directory = new File(onlineDir);
            if (directory.exists() && directory.isDirectory()) {
                for (File f : directory.listFiles()) {
                    if (f.isDirectory()) {
                        item = f.getName();
                        l.add(item);
                    }
                }
            }
        } catch (Exception e) {
        }
        Collections.sort(l, new EntryComparator(6, owner));
        builder.setNegativeButton("cancel", new ProblemReportDialogListener(owner, 0));
        Iterator<String> iterator = l.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            adapter.add(item);
        }
        builder.setAdapter(adapter, new MapDialogClickListener(8, owner, adapter));
        builder.show();
        return true;
    }
}
