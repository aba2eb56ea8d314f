/*
 * Handles clicks from several dialogs, choosing the action by the kind fixed at construction and
 * reading target and data as different types for each kind. Kind 0 closes a stored dialog, kind 1
 * turns a map-source menu index into an activity start or a returned result, kind 2 cancels a
 * download task, and kind 3 saves a waypoint description. Kind 4 opens a chosen geo object, kinds
 * 5 and 6 append an HTTP profile and rewrite the stored list, and kind 7 and every other kind run
 * a map directory picker. Each cast must match the kind, or onClick throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.brinotor.android.nms.NMSGeoObject;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.MapsForgeActivity;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.prefs.HTTPPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;
import de.dortetia.aftrack.sailtimer.mapplugin.PluginMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.track.OsmNote;
import app.track.Waypoint;
import app.track.WaypointManager;

import app.ui2.FileDownloadTask;
import app.ui2.OfflineMapListFragment;

import app.map5.MapOverlayView;

import app.settings.HttpPreferencesFragment;
import app.settings.MapPreferencesFragment;

import app.handlers.DirectoryTask;
import app.elevation.MapAttributeParser;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Holds one kind plus two untyped references, so the types that target and data must have depend
 * on kind alone.
 */
public final class MapDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    /**
     * General constructor: the caller must give target and data of the types onClick casts to for
     * this kind, e.g. kind 0 needs an AlertDialog as data.
     */
    public MapDialogClickListener(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    /**
     * Constructor for the waypoint description dialog: it fixes kind 3, with the waypoint as
     * target and the text box as data, matching the casts in case 3.
     */
    public MapDialogClickListener(EditText editText, Waypoint waypoint) {
        this.kind = 3;
        this.target = waypoint;
        this.data = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String url;
        Intent intent;

        switch (this.kind) {
            case 0:
                // Closes the dialog held in data, not the dialogInterface argument;
                // SendPositionDialogListener passes the same dialog that it attaches this listener
                // to as its Cancel button.
                AlertDialog alertDialog = (AlertDialog) this.data;
                alertDialog.dismiss();
                break;
            case 1:
                // Download maps
                if (i == 0) { // Mapsforge
                    // For the browse choices, i only picks a page; the shared tail after the chain
                    // adds it as the "url" extra and starts MapsForgeActivity for result with
                    // request code 108.
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    url = "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/";
                } else if (i == 1) { // Andromaps.de
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    // Picks the German page when the device locale language is "de", ignoring
                    // case, and the English page otherwise; a "DE" locale therefore also gets the
                    // German page.
                    if (((OfflineMapListFragment) target).getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("de")) {
                        url = "file:///android_asset/manual_de/download_andromaps_de.html";
                    } else {
                        url = "file:///android_asset/manual/download_andromaps.html";
                    }
                } else if (i == 2) { // AndroidMaps.co.uk
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    url = "https://www.androidmaps.co.uk/";
                } else if (i == 3) { // freizeitkarte
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    if (((OfflineMapListFragment) target).getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("de")) {
                        url = "http://www.freizeitkarte-osm.de/android/de/";
                    } else {
                        url = "http://www.freizeitkarte-osm.de/android/en/";
                    }
                } else if (i == 4) { // openmaps
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    url = "https://openmaps.eu/mapsforgedownload";
                } else if (i == 5) { // Locus wiki
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    if (((OfflineMapListFragment) target).getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("de")) {
                        url = "https://wiki.openstreetmap.org/wiki/DE:Locus#Offline-Karten";
                    } else {
                        url = "https://wiki.openstreetmap.org/wiki/Locus#Offline-charts";
                    }
                } else if (i == 6) { // NOAA Charts
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    url = "https://github.com/vokkim/noaa-nautical-charts";
                } else if (i == 7) { // Online map download
                    // Index 7 starts nothing: it returns map=download and maptype=online as a
                    // RESULT_OK result and finishes the hosting activity, leaving the caller to
                    // act on it.
                    Intent intent2 = new Intent();
                    intent2.putExtra("map", "download");
                    intent2.putExtra("maptype", "online");
                    // The result goes to the parent activity when there is one, otherwise to the
                    // activity itself; either way the hosting activity is then finished.
                    if (((OfflineMapListFragment) this.target).getActivity().getParent() != null) {
                        ((OfflineMapListFragment) this.target).getActivity().getParent().setResult(Activity.RESULT_OK, intent2);
                    } else {
                        ((OfflineMapListFragment) this.target).getActivity().setResult(Activity.RESULT_OK, intent2);
                    }
                    ((OfflineMapListFragment) this.target).getActivity().finish();
                    // Leaving the switch here skips the shared url tail below, which this branch
                    // never prepares because intent is not assigned.
                    break;
                } else if (i == 8) { // OpenFlightMaps
                    intent = new Intent(((OfflineMapListFragment) target).getActivity(), MapsForgeActivity.class);
                    url = "https://www.openflightmaps.org/";
                } else if (i == 9) {
                    // oCharts map plugin
                    Intent systemIntent = new Intent();
                    // Explicit component intent to an external plugin's main activity; request
                    // code 113 lets the fragment's result handling tell this reply apart from code
                    // 108.
                    systemIntent.setFlags(0);
                    systemIntent.putExtra("caller", "me"); // Identify the caller to the call back
                    systemIntent.setComponent(new ComponentName("org.ocharts.mapplugin", "org.ocharts.mapplugin.MainActivity")); // fully qualified plugin class name
                    ((OfflineMapListFragment) target).startActivityForResult(systemIntent, 113);
                    break;
                } else if (i == 20) {
                    // MapPlugin: list of plugins
                    if (((List) data).size() > 0) {
                        // Index 20 opens the plugin list only when data, cast to List, is
                        // non-empty; an empty list makes the click do nothing, so data must be a
                        // List for this index.
                        Intent systemIntent = new Intent(((OfflineMapListFragment) target).getActivity(), PluginMainActivity.class);
                        ((OfflineMapListFragment) target).startActivityForResult(systemIntent, 108);
                    }
                    break;
                } else if (i == 21) {
                    // Brinotor offline map
                    Intent intent3 = new Intent();
                    // Same shape as index 7, but it returns map=brinotor with maptype=offline; the
                    // parent check is written the other way round with the same effect.
                    intent3.putExtra("map", "brinotor");
                    intent3.putExtra("maptype", "offline");
                    if (((OfflineMapListFragment) this.target).getActivity().getParent() == null) {
                        ((OfflineMapListFragment) this.target).getActivity().setResult(Activity.RESULT_OK, intent3);
                    } else {
                        ((OfflineMapListFragment) this.target).getActivity().getParent().setResult(Activity.RESULT_OK, intent3);
                    }
                    ((OfflineMapListFragment) target).getActivity().finish();
                    break;
                } else {
                    // Any other index, e.g. 10 to 19, returns without acting, which also keeps
                    // control from reaching the tail with intent unset.
                    return;
                }
                // Shared tail for indexes 0 to 6 and 8, each of which set both intent and url.
                intent.putExtra("url", url);
                ((OfflineMapListFragment) target).startActivityForResult(intent, 108);
                break;
            case 2:
                FileDownloadTask fileDownloadTask = (FileDownloadTask) this.target;
                // Cancelling here only sets the task's cancelled field and closes the dialog.
                fileDownloadTask.cancelled = true;
                dialogInterface.dismiss();
                break;
            case 3:
                EditText editText = (EditText) this.data;
                String curText = MapAttributeParser.textOf(editText);
                Waypoint waypoint = (Waypoint) this.target;
                // Replaces the description with the text box contents and saves it through
                // WaypointManager, then posts a message with what = 2 to a new TrackHandler built
                // with 6.
                waypoint.description = curText;
                WaypointManager.updateWaypoint(waypoint);
                Message.obtain(new TrackHandler(6), 2).sendToTarget();
                dialogInterface.dismiss();
                break;
            case 4:
                // In case 4, i indexes the geo object list held in data; an index outside the list
                // makes get throw IndexOutOfBoundsException after the dialog is already dismissed.
                dialogInterface.dismiss();
                List<NMSGeoObject> osmNotesList2 = (List<NMSGeoObject>) this.data;
                NMSGeoObject osmObject = osmNotesList2.get(i);
                OsmNote osmNote = new OsmNote();
                osmNote.geoObject = osmObject;
                final MapOverlayView mapOverlayView = (MapOverlayView) this.target;
                mapOverlayView.fragment.onGeoObjectClicked(osmNote);
                break;
            case 5:
                final HTTPPrefs httpPrefs3 = (HTTPPrefs) this.target;
                EditText editNew = (EditText) this.data;
                String newLabel = MapAttributeParser.textOf(editNew);
                // Appends to the shared static profile list without a duplicate check, so the new
                // label takes the last index: with 2 profiles stored it becomes profile_2, and
                // profile_size becomes 3.
                ArrayList<String> allProfiles3 = HTTPPrefs.profiles;
                allProfiles3.add(newLabel);
                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(HTTPPrefs.instance);
                SharedPreferences.Editor prefEditor2 = prefs2.edit();
                prefEditor2.putInt("profile_size", allProfiles3.size());
                // Rewrites every key from profile_0 to profile_(size-1) in one editor; the click
                // index i is reused as the loop counter and no longer holds the clicked button
                // afterwards.
                for (i = 0; i < allProfiles3.size(); i++) {
                    prefEditor2.remove("profile_" + i);
                    prefEditor2.putString("profile_" + i, allProfiles3.get(i));
                }
                // apply saves in the background, then populateProfiles refreshes the profile
                // preference, with HTTPPrefs.instance as the Context for both steps.
                prefEditor2.apply();
                HTTPPrefs.populateProfiles(HTTPPrefs.instance, httpPrefs3.profilePref);
                break;
            case 6:
                // Same steps as case 5 for the fragment-based settings screen, using the
                // application context from AFTrack.getAppContext() for the prefs and the refresh.
                final HttpPreferencesFragment profilePrefs = (HttpPreferencesFragment) this.target;
                EditText editNew2 = (EditText) this.data;
                String newLabel2 = MapAttributeParser.textOf(editNew2);
                ArrayList<String> allProfiles2 = HttpPreferencesFragment.profiles;
                allProfiles2.add(newLabel2);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putInt("profile_size", allProfiles2.size());
                for (i = 0; i < allProfiles2.size(); i++) {
                    prefEditor.remove("profile_" + i);
                    prefEditor.putString("profile_" + i, allProfiles2.get(i));
                }
                prefEditor.apply();
                HttpPreferencesFragment.populateProfiles(AFTrack.getAppContext(), profilePrefs.profilePref);
                break;
            case 7:
                ArrayAdapter<String> adapter2 = (ArrayAdapter<String>) this.data;
                // Entries 0 and 1 are special, entry 2 means an empty directory name, and any
                // other entry is a subdirectory name taken from the adapter.
                String dirname2 = adapter2.getItem(i);
                if (i == 0) {
                    // Index 0 runs a DirectoryTask with an empty name and then falls through to
                    // the refresh tail below; index 2 also uses an empty name but dismisses
                    // straight away.
                    final DirectoryTask dirtask2 = new DirectoryTask((MapPrefs) this.target);
                    dirtask2.execute("");
                } else if (i == 2) {
                    dirname2 = "";
                    final DirectoryTask dirtask2 = new DirectoryTask((MapPrefs) this.target);
                    dirtask2.execute(dirname2);
                    dialogInterface.dismiss();
                    break;
                } else if (i != 1) {
                    // Other entries get the platform separator in front, e.g. entry "maps" becomes
                    // "/maps".
                    dirname2 = File.separator + dirname2;
                    DirectoryTask dtask2 = new DirectoryTask((MapPrefs) this.target);
                    dtask2.execute(dirname2);
                    dialogInterface.dismiss();
                    break;
                }
                // entries 0 and 1 refresh the map view
                String mapPath2 = AFTrack.mapPath;
                MapView mapView2 = MapFragmentBase.mapView;
                // The static map view may be null when no map is shown, so its overlay is released
                // only when the view exists.
                if (mapView2 != null) {
                    mapView2.releaseOverlay();
                }
                dialogInterface.dismiss();
                break;
            default:
                // Any kind other than 0 to 7 lands here: the same directory picker as kind 7, but
                // the target is a MapPreferencesFragment whose activity builds the DirectoryTask.
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) this.data;
                String dname = adapter.getItem(i);

                if (i == 0) {
                    // Only here does entry 0 clear the graphic factory's resource file cache
                    // before listing again; kind 7 does not.
                    AndroidGraphicFactory.clearResourceFileCache();
                    final DirectoryTask dtask = new DirectoryTask(((MapPreferencesFragment) this.target).getActivity());
                    dtask.execute("");
                } else if (i == 2) {
                    dname = "";
                    final DirectoryTask dtask = new DirectoryTask(((MapPreferencesFragment) this.target).getActivity());
                    dtask.execute(dname);
                    dialogInterface.dismiss();
                    break;
                } else if (i != 1) {
                    dname = File.separator + dname;
                    DirectoryTask dtask = new DirectoryTask(((MapPreferencesFragment) this.target).getActivity());
                    dtask.execute(dname);
                    dialogInterface.dismiss();
                    break;
                }
                // entries 0 and 1 refresh the map view
                String mapPath = AFTrack.mapPath;
                MapView mapView = MapFragmentBase.mapView;
                if (mapView != null) {
                    mapView.releaseOverlay();
                }
                dialogInterface.dismiss();
                break;
        }
    }
}
