/*
 * Settings fragment that builds the display preference screen, attaches a click listener to each
 * action entry, and handles the results of the pickers those entries open. Results with request
 * code 112 import a preferences file through importPrefs, 106 store a picture folder path, and 121
 * swap one of four known data files through replaceDataFile, followed by a dialog with the
 * need_restart string. replaceDataFile and importPrefs are static and accept either a plain file
 * path or a "content:" URI string; both branch on the source file name.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.files.FileUtils;
import app.log.Log2;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ImportExportPrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final int DEFAULT_INDEX = 0;

    /**
     * Copies a chosen file over the data-dir file of the same name and reports whether it did.
     * Only maps.xml, overlays.xml, aiscache.db and aftrack.db are accepted, and any other name
     * returns false. Plain paths are handled with java.io.File, "content:" URIs only on Android N
     * and later.
     */
    public static boolean replaceDataFile(Context context, String path)
    {
        if(!path.startsWith("content:"))
        {
            try
            {
                File source = new File(path);
                String name = source.getName();
                File target;

                if(name.equals("maps.xml"))
                    target = new File(AppPaths.dataDir, "maps.xml");

                else if(name.equals("overlays.xml"))
                    target = new File(AppPaths.dataDir, "overlays.xml");

                else if(name.equals("aiscache.db"))
                {
                    // The AIS cache database is closed before its file is deleted and replaced, so
                    // no open handle is left on the old file.
                    AFTrack.aisCache.closeDatabase();
                    target = new File(AppPaths.dataDir, "aiscache.db");
                }

                else if(name.equals("aftrack.db"))
                    target = new File(AppPaths.dataDir, "aftrack.db");

                else
                    return false;

                // Picking the data file itself would delete the source in the next steps, so that
                // case is refused.
                if(source.getAbsolutePath().equals(target.getAbsolutePath()))
                    return false;

                // A source that can't be read is refused before the target is deleted.
                if(!source.canRead())
                    return false;

                // The old journal is removed along with the old database so it is not paired with
                // the copied file; for aftrack.db this deletes "aftrack.db-journal".
                new File(target.getAbsolutePath() + "-journal").delete();
                target.delete();

                // For database targets an empty "-journal" file is created before copying; a
                // failure here is only printed, and the copy still runs.
                if(target.getName().endsWith(".db"))
                {
                    try
                    {
                        FileOutputStream tjos = new FileOutputStream(new File(target.getAbsolutePath() + "-journal"));
                        tjos.close();
                    }
                    catch(java.io.IOException e) { e.printStackTrace(); }
                }

                FileUtils.copyFile(source, target);
                return true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        Uri uri = Uri.parse(path);
        path = Uri.decode(path);
        path = path.substring(path.lastIndexOf("/") + 1);
        File target;

        if(path.equals("maps.xml"))
            target = new File(AppPaths.dataDir, "maps.xml");

        else if(path.equals("overlays.xml"))
            target = new File(AppPaths.dataDir, "overlays.xml");

        else if(path.equals("aiscache.db"))
        {
            AFTrack.aisCache.closeDatabase();
            target = new File(AppPaths.dataDir, "aiscache.db");
        }

        else if(path.equals("aftrack.db"))
            target = new File(AppPaths.dataDir, "aftrack.db");

        else
            return false;

        // Content URIs are handled only from API 24 (N) on; older versions fall through to return
        // false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Readability is checked before anything is deleted, so an unreadable document leaves
            // the current data file in place.
            if(!FileUtils.toDocumentFile(context, uri).canRead())
                return false;
            if(target.getName().equals("aftrack.db"))
                new File(AppPaths.dataDir, "aftrack.db-journal").delete();
            new File(target.getAbsolutePath() + "-journal").delete();
            target.delete();
            if(target.getName().endsWith(".db"))
            {
                try
                {
                    FileOutputStream tjos = new FileOutputStream(new File(target.getAbsolutePath() + "-journal"));
                    tjos.close();
                }
                catch(java.io.IOException e) { e.printStackTrace(); }
            }

            // The outcome of the document copy becomes the method's result.
            return FileUtils.copyDocument(context, FileUtils.toDocumentFile(context, uri), target);
        }

        return false;
    }

    /**
     * Imports settings from a file path or "content:" URI. maps.xml and overlays.xml are copied
     * into the data dir, for content URIs only on API 24 and later. Other files are parsed by
     * PrefsXmlHandler into the default SharedPreferences. A failure while opening the source
     * prints a stack trace and returns without changes.
     */
    public static void importPrefs(Context context, String path)
    {
        InputStream is;
        boolean importXML;

        if(path.startsWith("content:"))
        {
            try
            {
                // The document's display name, not the URI text, decides which branch is taken.
                DocumentFile srcDocument = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(path));
                String name = srcDocument.getName();

                importXML = true;

                if(name.equals("overlays.xml") || name.equals("maps.xml"))
                {
                    File target = new File(AppPaths.dataDir, srcDocument.getName());
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        FileUtils.copyDocument(AFTrack.getAppContext(), srcDocument, target);
                        return;
                    }

                    importXML = false;
                }

                // SAXParser needs an InputStream:
                ParcelFileDescriptor pfd = AFTrack.getAppContext().getContentResolver().openFileDescriptor(Uri.parse(path), "r");
                is = new FileInputStream(pfd.getFileDescriptor());
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        else
        {
            try
            {
                File source = new File(path);
                // Plain-path map and overlay lists are copied directly, with no API level check,
                // and never parsed.
                if(source.getName().equals("overlays.xml") || source.getName().equals("maps.xml"))
                {
                    File target = new File(AppPaths.dataDir, source.getName());
                    FileUtils.copyFile(source, target);
                    return;
                }

                importXML = true;
                is = new FileInputStream(source);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return;
            }
        }

        if(importXML)
        {
            // Parsed entries go to the app's default SharedPreferences, which is handed to
            // PrefsXmlHandler.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = null;

            try
            {
                parser = factory.newSAXParser();

                if(parser != null)
                {
                    parser.parse(is, new PrefsXmlHandler(prefs));
                    is.close();
                }
            }
            catch(Exception e) {Log2.error("AFTrack-Lite", "SAXParser: " + e);}
            finally
            {
                // The stream is closed here whether parsing succeeds or throws; parse errors are
                // only logged.
                try { is.close(); } catch(Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Dispatches on request code, and each branch runs only for RESULT_OK with a non-null data
     * intent. A picker returns either a "RESULT_PATH" extra or a URI in getData, and both forms
     * are passed on as strings.
     */
    @Override
    public final void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 112 && resultCode == Activity.RESULT_OK)
        {
            String path;
            Context context;

            // A RESULT_PATH extra carries a plain file path; otherwise the URI's string form is
            // used, which importPrefs recognises by its "content:" prefix.
            if(data.hasExtra("RESULT_PATH"))
            {
                path = data.getExtras().getString("RESULT_PATH");
                context = AFTrack.getAppContext();
            }
            else
            {
                Uri treeUri = data.getData();
                context = AFTrack.getAppContext();
                path = treeUri.toString();
            }

            importPrefs(context, path);
            Toast.makeText(AFTrack.getAppContext(), "Import Prefs, restart AFTrack", Toast.LENGTH_LONG).show();
            return;
        }

        if(requestCode == 106 && resultCode == Activity.RESULT_OK)
        {
            String path = data.getExtras().getString("RESULT_PATH");
            // Passing the path through File normalizes it; for example "/sdcard/Pictures/" becomes
            // "/sdcard/Pictures".
            path = new File(path).getPath();
            FileUtils.savePreference(AFTrack.getAppContext(), "picturepath", path);
            return;
        }

        if(requestCode == 121 && resultCode == Activity.RESULT_OK)
        {
            if(data.hasExtra("RESULT_PATH"))
            {
                String path = data.getExtras().getString("RESULT_PATH");

                // A rejected or failed replacement returns quietly, and only a successful copy
                // leads to the restart dialog.
                if(!replaceDataFile(AFTrack.getAppContext(), path))
                    return;
            }
            else
            {
                Uri treeUri = data.getData();

                if(!replaceDataFile(AFTrack.getAppContext(), treeUri.toString()))
                    return;
            }

            Log2.showDialog(getActivity(), getString(R.string.need_restart));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the display_prefs resource, removes the language entry, then attaches a listener to
     * each action preference by key. Each findPreference result below is used without a null
     * check, so every listed key must exist in that XML.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.display_prefs, rootKey);

        final FragmentActivity activity = getActivity();
        // Without an attached activity the method stops before any listener is wired.
        if(activity == null)
            return;

        PreferenceCategory dispCat = findPreference("dispCat");
        // A missing category also stops the wiring, including the profile list setup and the
        // change listener registration.
        if(dispCat == null)
            return;

        // schrott entfernen:
        ListPreference langPref = findPreference("thelanguage");
        if(langPref != null)
        {
            dispCat.removePreference(langPref);
            getPreferenceScreen().removePreference(langPref);
        }

        Preference colorTrackPref = findPreference("color_track_prefs");
        colorTrackPref.setOnPreferenceClickListener(new TrackColorClickListener(activity));

        Preference specialWptGrpPref = findPreference("show_special_wptgrp");
        specialWptGrpPref.setOnPreferenceClickListener(new SpecialWaypointGroupClickListener(this));

        Preference pictureOpenPref = findPreference("picture_prefs");
        pictureOpenPref.setOnPreferenceClickListener(new TrackPictureOpenListener(this));

        Preference colorRoutePref = findPreference("color_route_prefs");
        colorRoutePref.setOnPreferenceClickListener(new RouteColorClickListener(this));

        Preference routeOpenPref = findPreference("routing_prefs");
        routeOpenPref.setOnPreferenceClickListener(new RoutingOpenListener(this));

        Preference aisOpenPref = findPreference("ais_prefs");
        aisOpenPref.setOnPreferenceClickListener(new AisOpenListener(this));

        Preference clearPref = findPreference("clear_prefs");
        clearPref.setOnPreferenceClickListener(new ClearPrefsClickListener(this));

        Preference delTemplatesPref = findPreference("clear_templates");
        delTemplatesPref.setOnPreferenceClickListener(new DeleteLogFilesClickListener(this));

        Preference savePref = findPreference("save_prefs");
        savePref.setOnPreferenceClickListener(new ExportPrefsClickListener(this));

        Preference loadPrefsPref = findPreference("load_prefs");
        loadPrefsPref.setOnPreferenceClickListener(new DirPickerClickListener(this));

        Preference saveDatabasePref = findPreference("save_db");
        saveDatabasePref.setOnPreferenceClickListener(new ExportDatabaseListener(this));

        Preference loadDatabasePref = findPreference("load_db");
        loadDatabasePref.setOnPreferenceClickListener(new OpenFileClickListener(this));

        Preference distancePref = findPreference("distancering_prefs");
        distancePref.setOnPreferenceClickListener(new DistanceRingClickListener(this));

        Preference setBoatPref = findPreference("boat_prefs");
        setBoatPref.setOnPreferenceClickListener(new BoatSettingsClickListener(this));

        Preference boatMessurePref = findPreference("boat_messureprefs");
        boatMessurePref.setOnPreferenceClickListener(new BoatMeasureClickListener(this));

        Preference calculateSpeedPref = findPreference("calculatespeed");
        calculateSpeedPref.setOnPreferenceClickListener(new SpeedPrefsClickListener(this));

        ListPreference profileView = findPreference("profileview_list");

        // When the last location has fixQuality 0, the profile list is rebuilt from two string
        // arrays and its selection is restored.
        if(AFTrack.getLastLocation().fixQuality == 0)
        {
            ArrayList<String> entries = new ArrayList<String>();
            entries.addAll(Arrays.asList(getResources().getStringArray(R.array.entryvalues_list_profileview)));
            ArrayList<String> entriesNames = new ArrayList<String>();
            entriesNames.addAll(Arrays.asList(getResources().getStringArray(R.array.entries_list_profileview)));

            CharSequence[] names = new CharSequence[entriesNames.size()];
            CharSequence[] values = new CharSequence[entriesNames.size()];
            // The loop runs over the names array, so the values array must hold at least as many
            // items or get(i) throws.
            for(int i = 0; i < entriesNames.size(); i++)
            {
                names[i] = entriesNames.get(i);
                values[i] = entries.get(i);
            }

            profileView.setEntries(names);
            profileView.setEntryValues(values);
            // The saved profile index is used only if it is below the number of values; for
            // example a saved 7 with 5 values selects index 0.
            profileView.setValueIndex(FileUtils.getProfileIndex(AFTrack.getAppContext()) < entries.size() ? FileUtils.getProfileIndex(AFTrack.getAppContext()) : 0);
        }

        // Registers this fragment for preference changes; its callback below has an empty body.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

    }
}
