/*
 * Builds the map settings screen and keeps its folder settings in default shared preferences.
 * onCreatePreferences reads the map, theme, export and scan folders through the static getters,
 * which fall back to AppPaths defaults. It shows each folder as a summary and hands click and
 * change handling to listener objects, most of which receive this fragment. Folder choices come
 * back through onActivityResult, which, per request code, takes either a plain path from a
 * RESULT_PATH extra or a document tree Uri whose access is made persistent, then writes it under
 * the same key and refreshes the summary.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.log.Log2;
import app.handlers.DirectoryTask;
import app.track.MapInfo;
import app.track.MapManager;
import util.TileMath;
import app.files.FileUtils;
import app.paths.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipInputStream;

public class MapPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Current folder Uris for maps, themes, scans and exports. They are filled from preferences in
     * onCreatePreferences and replaced in onActivityResult, and are null when the stored text
     * failed to parse.
     */
    public Uri mapDirUri, themeDirUri, scanDirUri, exportDirUri;
    /**
     * Text form of the scan folder; onCreatePreferences sets it several times and leaves it
     * holding the scandir preference, while onActivityResult sets it from the chosen folder.
     */
    public String scanPath;

    /**
     * Reads export_directory, falling back to AppPaths.exportDir. The result is either a bare path
     * or a document tree Uri; on scoped storage from Android 10, ExportDatabaseListener tells
     * these apart by whether the text names a writable directory.
     */
    public static Uri getExportDirectory(Context pContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        return parseUri(prefs.getString("export_directory", AppPaths.exportDir));
    }

    public static Uri getMapDirectory(Context pContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        return parseUri(prefs.getString("map_directory", AppPaths.mapDir));
    }

    public static Uri getMapThemeDirectory(Context pContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        // The key is spelled map_theme_dirrectory and must stay identical to the one written for
        // request 119, or a chosen theme folder would not be read back.
        return parseUri(prefs.getString("map_theme_dirrectory", AppPaths.themeDir));
    }

    /**
     * Uri.parse checks very little, so nearly any text yields a Uri; the catch turns a thrown
     * exception, such as the one for a null string, into null, which the summaries show as
     * not_valid.
     */
    public static Uri parseUri(String s) {
        try {
            return Uri.parse(s);
        } catch (Exception ex) {
            Log2.i("MapPrefs","can't read Uri string " + s);
            return null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.map_prefs, rootKey);

        // OSM Folder Setting
        mapDirUri = MapPreferencesFragment.getMapDirectory(AFTrack.getAppContext());
        Preference mapDir = findPreference("mapdir");
        if (mapDirUri != null) {
            // Uri.decode turns escapes back into characters for display, so a tree Uri ending in
            // primary%3AMaps shows as primary:Maps.
            mapDir.setSummary(Uri.decode(mapDirUri.toString()));
        } else {
            mapDir.setSummary(R.string.not_valid);
        }
        mapDir.setOnPreferenceClickListener(new OpenTrackDirClickListener(this));

        // Advanced Folder Setting
        themeDirUri = MapPreferencesFragment.getMapThemeDirectory(AFTrack.getAppContext());
        Preference themeDir = findPreference("themedir");
        // The theme and export entries are set up only when map_prefs defines them.
        if (themeDir != null) {
            if (themeDirUri != null) {
                themeDir.setSummary(Uri.decode(themeDirUri.toString()));
            } else {
                themeDir.setSummary(R.string.not_valid);
            }
            themeDir.setOnPreferenceClickListener(new OpenAdvancedDirClickListener(this));
        }

        // Export Folder Setting
        exportDirUri = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
        Preference exportDir = findPreference("exportdir");
        if (exportDir != null) {
            if (exportDirUri != null) {
                exportDir.setSummary(Uri.decode(exportDirUri.toString()));
            } else {
                exportDir.setSummary(R.string.not_valid);
            }
            exportDir.setOnPreferenceClickListener(new DirPreferenceClickListener(this));
        }

        // Scan Folder Setting
        SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
        scanPath = sharedPref.getString("scandir", AppPaths.scanDir);
        // The scan folder is read from two keys: scandir holds path text and scan_directory holds
        // Uri text; when the Uri parses, its text replaces the path.
        scanDirUri = MapPreferencesFragment.parseUri(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("scan_directory", AppPaths.scanDir));
        if( scanDirUri != null ) {
            scanPath = scanDirUri.toString();
        }
        Preference pref = findPreference("scandir");
        pref.setOnPreferenceClickListener(new FolderSetupListener(this));
        pref.setSummary(scanPath);
        // The summary ends as the decoded scan Uri, or not_valid when scan_directory did not
        // parse.
        if (scanDirUri != null) {
            pref.setSummary(Uri.decode(scanDirUri.toString()));
        } else {
            pref.setSummary(R.string.not_valid);
        }

        // Scan Folder Now Job
        pref = findPreference("scandirnow");
        pref.setOnPreferenceClickListener(new CacheTaskListener(this));

        findPreference("clearcachedir").setOnPreferenceClickListener(new CacheClearDialogListener(this));

        // Setup Fallback Map
        ListPreference fallbackmap = findPreference("fallbackmap");
        // The entries are filled before the click listener is attached.
        populateFallbackEntries(fallbackmap);
        fallbackmap.setOnPreferenceClickListener(new ListPreferenceClickListener(this));

        ListPreference lp = findPreference("selecttheme");
        if (lp != null) {
            // Three fixed choices whose values come from pos++: val0 is 0, val1 is 1 and val2 is
            // 2, so the stored value is the choice's index.
            CharSequence[] texte = new String[3];
            texte[0] = getResources().getText(R.string.menu_layout_default);
            int pos = 0;
            String val0 = Integer.toString(pos++);
            texte[1] = "Osmarender";
            String val1 = Integer.toString(pos++);
            texte[2] = getResources().getText(R.string.menu_layout_load);
            String val2 = Integer.toString(pos++);

            String[] text_val = {val0, val1, val2};
            lp.setEntries(texte);
            lp.setEntryValues(text_val);
        }
        lp.setOnPreferenceChangeListener(new FormatChangeListener(this));

        ListPreference text_scale = findPreference("text_scale");
        text_scale.setOnPreferenceChangeListener(new MapRefreshChangeListener(text_scale));

        ListPreference icon_scale = findPreference("icon_scale");
        icon_scale.setOnPreferenceChangeListener(new MapReloadChangeListener(this, icon_scale));

        ListPreference tileDlCache = findPreference("mapsforgetilesize");
        // Appends the current choice to the XML summary. getEntry returns null when the stored
        // value matches no entry value, so the stored value must be one of this list's values.
        tileDlCache.setSummary(tileDlCache.getSummary() + ": " + tileDlCache.getEntry().toString());
        tileDlCache.setOnPreferenceChangeListener(new MapReloadSummaryListener(this, tileDlCache));

        CheckBoxPreference nightmode = findPreference("drawmaplabelextra");
        nightmode.setOnPreferenceChangeListener(new MapReloadResultListener(this));

        CheckBoxPreference hillshade = findPreference("hillshading");
        hillshade.setOnPreferenceChangeListener(new MapReloadOnChangeListener(this));

        Preference selected = findPreference("layout_select");
        // The layout choice is offered only when MapManager has layout styles loaded; otherwise
        // the entry is removed from the mapsforge_prefs category.
        if (MapManager.layoutStyles != null) {
            selected.setOnPreferenceClickListener(new DialogShowClickListener(this));
        } else {
        	PreferenceCategory category = findPreference("mapsforge_prefs");
        	category.removePreference(selected);
        }

        selected = findPreference("normevo");
        PreferenceCategory category = findPreference("mapsforge_prefs");
        selected.setOnPreferenceClickListener(new PhoneStatePermissionListener(this));
        category = findPreference("normevo_prefs");

        // Choose preferred world map
        ListPreference worldmap = findPreference("worldmapid");
        if (worldmap != null) {
            // Only maps with offsetX 0 are listed, after a first entry with value -1. Both loops
            // must apply the same test so pos fills exactly size slots: four sorted maps, two of
            // them with offsetX 0, give size 3, with values -1 and the two map ids.
            ArrayList<MapInfo> maps = MapManager.getSortedMaps(1);
            int size = 1;
            for (MapInfo map: maps)
                if( map.offsetX == 0 )
                    size++;
            CharSequence[] texte = new String[size];
            String[] text_val = new String[size];
            texte[0] = getResources().getText(R.string.entries_list_encryption_0);
            text_val[0] = Integer.toString(-1);
            int pos = 1;
            for (MapInfo map: maps)
                if( map.offsetX == 0 ) {
                    texte[pos] = map.title;
                    text_val[pos] = Long.toString(map.id);
                    pos++;
                }
            worldmap.setEntries(texte);
            worldmap.setEntryValues(text_val);
        }
        worldmap.setOnPreferenceChangeListener(new WorldMapChangeListener(this));
        String bez = (String) worldmap.getEntry();
        // The summary joins worldmap_summary with the label of the stored world map.
        worldmap.setSummary(getResources().getText(R.string.worldmap_summary) + " " + bez);

        // Rereads scandir last, so scanPath ends as that preference's text rather than the
        // scan_directory Uri text set earlier.
        scanPath = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("scandir", AppPaths.scanDir);
    }

    /**
     * build a array of fallback entries
     */
    public static void populateFallbackEntries(ListPreference pLp){
        // Entry 0 is None with value -1, and each base map's value is its index in baseMaps, taken
        // from pPos-1. For example, baseMaps [A, B] gives entries None, A, B and values -1, 0, 1.
        // Both arrays are one longer than the list to hold the None slot.
        ArrayList<String> list = MapManager.baseMaps;
        String[] pTexte =new String[list.size()+1];
        String[] pText_val=new String[list.size()+1];
        int pPos=0;
        pTexte[pPos]="None";
        pText_val[pPos]=Integer.toString(-1);
        pPos=1;

        for(String fbItem :list ){
            pTexte[pPos]=fbItem;
            pText_val[pPos]=Integer.toString(pPos-1);
            pPos++;
        }

        pLp.setEntries(pTexte);
        pLp.setEntryValues(pText_val);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation closes the hosting activity; the item is still passed to the
            // superclass, whose result is returned.
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate( R.menu.layout_menu, menu);
    }

    public static final int DEFAULT_RESULT = 0;

    @SuppressWarnings("deprecation")
	@Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches handle, by request code, 106 the scan folder, 118 the map folder, 119 the
        // theme folder, 120 the export folder, 107 a cache job and 104 a layout import. Any result
        // other than RESULT_OK changes nothing.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 106 && resultCode == Activity.RESULT_OK) {
            // A RESULT_PATH extra carries a plain filesystem path; without it, the result's data
            // is a document tree Uri from the stock picker.
            if (data.hasExtra("RESULT_PATH")) {
                String filePath = data.getExtras().getString(
                        "RESULT_PATH");
                File scanDir = new File(filePath);
                // handle the selected folder path here
                scanPath = scanDir.getPath();
                scanDirUri = Uri.fromFile(scanDir);
                saveUriPreference(AFTrack.getAppContext(), scanDirUri, "scan_directory");
            } else {
                //from stock file manager
                Uri selectedUri = data.getData();
                Objects.toString(selectedUri.normalizeScheme());
                selectedUri.getPath();
                selectedUri.getLastPathSegment();
                DocumentFile selectedImagePath =
                        DocumentFile.fromTreeUri(getActivity(), selectedUri);
                selectedImagePath.isDirectory();
                Objects.toString(selectedImagePath.getParentFile());
                selectedImagePath.getName();
                Objects.toString(selectedImagePath.getUri());
                selectedImagePath.getName();
                selectedImagePath.canRead();
                selectedImagePath.getType();

                // The scan folder needs only read access, while the map, theme and export folders
                // below also require write access.
                if (selectedImagePath.canRead()) {
                    // keep the access to the selected folder
                    takeUriPermission(selectedUri, data);
                    String filePath = selectedUri.toString();

                    // workaround for case where local storage path is used
                    if(filePath.contains("com.example.mapapp.lite")){
                        // When the tree Uri's text contains com.example.mapapp.lite, it is
                        // resolved to a real path. If that path is readable and writable as a
                        // file, selectedUri becomes the bare absolute path, so later code uses
                        // direct file access.
                        String real_filepath = FileUtils.getRealPath(getActivity(),selectedImagePath.getUri());
                        if(real_filepath!=null) {
                            File file = new File(real_filepath);
                            boolean can_read = file.canRead();
                            boolean can_write = file.canWrite();
                            if (can_write && can_read) {
                                selectedUri = Uri.parse(file.getAbsolutePath());
                            }
                            // This scandir write is overwritten below with selectedUri's text.
                            // scandir ends as the bare path when the file check passed, and as the
                            // tree Uri text otherwise.
                            scanPath = real_filepath;
                            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                            editor.putString("scandir", scanPath);
                            EditorApplyHelper.applyOrCommit(editor);
                        }
                    }

                    // save the new scan directory
                    scanPath = selectedUri.toString();
                    // After these writes, scandir and scan_directory hold the same text.
                    scanDirUri = selectedUri;

                    SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                    editor.putString("scandir", scanPath);
                    EditorApplyHelper.applyOrCommit(editor);

                    saveUriPreference(AFTrack.getAppContext(), selectedUri, "scan_directory");
                }
            }
            Preference pref = findPreference("scandir");
            //noinspection ConstantConditions
            if(pref==null)
                return;
            pref.setSummary(Uri.decode(scanDirUri.toString()));
        } else if (requestCode == 118 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("RESULT_PATH")) {
                String filePath = data.getExtras().getString(
                        "RESULT_PATH");
                // handle the selected folder path here
                File mapsDir = new File(filePath);
                mapDirUri = Uri.fromFile(mapsDir);
                saveUriPreference(AFTrack.getAppContext(), mapDirUri, "map_directory");
            } else {
                //from stock file manager
                Uri selectedUri = data.getData();
                Objects.toString(selectedUri.normalizeScheme());
                selectedUri.getPath();
                selectedUri.getLastPathSegment();
                DocumentFile selectedImagePath =
                        DocumentFile.fromTreeUri(getActivity(), selectedUri);
                selectedImagePath.isDirectory();
                Objects.toString(selectedImagePath.getParentFile());
                selectedImagePath.getName();
                Objects.toString(selectedImagePath.getUri());
                selectedImagePath.getName();
                selectedImagePath.canRead();
                selectedImagePath.isDirectory();

                // A map folder must be readable and writable; one failing either check is ignored
                // and mapDirUri keeps its previous value.
                if (selectedImagePath.canRead() && selectedImagePath.canWrite()) {
                    // keep the access to the selected folder
                    takeUriPermission(selectedUri, data);
                    String filePath = selectedUri.toString();
                    // workaround for case where local storage path is used
                    if(filePath.contains("com.example.mapapp.lite")){
                        String real_filepath = FileUtils.getRealPath(getActivity(),selectedImagePath.getUri());
                        if(real_filepath!=null) {
                            File file = new File(real_filepath);
                            boolean can_read = file.canRead();
                            boolean can_write = file.canWrite();
                            if (can_write && can_read) {
                                // As with the scan folder, a tree Uri under
                                // com.example.mapapp.lite whose real path is readable and writable
                                // is replaced by that bare path.
                                selectedUri = Uri.parse(file.getAbsolutePath());
                            }
                        }
                    }
                    // save the new map directory
                    mapDirUri = selectedUri;
                    saveUriPreference(AFTrack.getAppContext(), selectedUri, "map_directory");
                }
            }

            Preference pref = findPreference("mapdir");
            //noinspection ConstantConditions
            if(pref==null)
                return;
            pref.setSummary(Uri.decode(mapDirUri.toString()));
        } else if (requestCode == 119 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("RESULT_PATH")) {
                String filePath = data.getExtras().getString(
                        "RESULT_PATH");
                File advancedDir = new File(filePath);
                themeDirUri = Uri.fromFile(advancedDir);
                // handle the selected folder path here
                saveUriPreference(AFTrack.getAppContext(), themeDirUri, "map_theme_dirrectory");
            } else {
                //from stock file manager
                Uri selectedUri = data.getData();
                Objects.toString(selectedUri.normalizeScheme());
                selectedUri.getPath();
                selectedUri.getLastPathSegment();
                DocumentFile selectedImagePath =
                        DocumentFile.fromTreeUri(getActivity(), selectedUri);
                selectedImagePath.isDirectory();
                Objects.toString(selectedImagePath.getParentFile());
                selectedImagePath.getName();
                Objects.toString(selectedImagePath.getUri());
                selectedImagePath.getName();
                selectedImagePath.canRead();
                selectedImagePath.getType();

                if (selectedImagePath.canRead() && selectedImagePath.canWrite()) {
                    // keep the access to the selected folder
                    takeUriPermission(selectedUri, data);
                    String filePath = selectedUri.toString();

                    // workaround for case where local storage path is used
                    if(filePath.contains("com.example.mapapp.lite")){
                        String real_filepath = FileUtils.getRealPath(getActivity(),selectedImagePath.getUri());
                        if(real_filepath!=null) {
                            File file = new File(real_filepath);
                            boolean can_read = file.canRead();
                            boolean can_write = file.canWrite();
                            if (can_write && can_read) {
                                selectedUri = Uri.parse(file.getAbsolutePath());
                            }
                        }
                    }
                    themeDirUri = selectedUri;
                    // Stored under the same map_theme_dirrectory key that getMapThemeDirectory
                    // reads.
                    saveUriPreference(AFTrack.getAppContext(), selectedUri, "map_theme_dirrectory");
                }
            }

            Preference mapDir = findPreference("themedir");
            //noinspection ConstantConditions
            if(mapDir == null)
                return;
            mapDir.setSummary(Uri.decode(themeDirUri.toString()));
        } else if (requestCode == 120 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("RESULT_PATH")) {
                String filePath = data.getExtras().getString("RESULT_PATH");
                File dir = new File(filePath);
                exportDirUri = Uri.fromFile(dir);

                // handle the selected folder path here
                saveUriPreference(AFTrack.getAppContext(), exportDirUri, "export_directory");
            } else {
                //from stock file manager
                Uri selectedUri = data.getData();
                Objects.toString(selectedUri.normalizeScheme());
                selectedUri.getPath();
                selectedUri.getLastPathSegment();
                DocumentFile selectedImagePath =
                        DocumentFile.fromTreeUri(getActivity(), selectedUri);
                selectedImagePath.isDirectory();
                Objects.toString(selectedImagePath.getParentFile());
                selectedImagePath.getName();
                Objects.toString(selectedImagePath.getUri());
                selectedImagePath.getName();
                selectedImagePath.canRead();
                selectedImagePath.canWrite();

                if (selectedImagePath.canRead() && selectedImagePath.canWrite()) {
                    // keep the access to the selected folder
                    takeUriPermission(selectedUri, data);
                    String filePath = selectedUri.toString();

                    // workaround for case where local storage path is used
                    if(filePath.contains("com.example.mapapp.lite")){
                        String real_filepath = FileUtils.getRealPath(getActivity(),selectedImagePath.getUri());
                        if(real_filepath!=null) {
                            File file = new File(real_filepath);
                            boolean can_read = file.canRead();
                            boolean can_write = file.canWrite();
                            // A bare path stored here sends ExportDatabaseListener down its file
                            // route, because that route is taken whenever the export folder text
                            // is a writable path.
                            if (can_write && can_read) {
                                selectedUri = Uri.parse(file.getAbsolutePath());
                            }
                        }
                    }
                }
                exportDirUri = selectedUri;
                saveUriPreference(AFTrack.getAppContext(), exportDirUri, "export_directory");
            }
            Preference exportDir = findPreference("exportdir");
            //noinspection ConstantConditions
            if(exportDir == null)
                return;
            exportDir.setSummary(Uri.decode(exportDirUri.toString()));
        } else if (requestCode == 107 && resultCode == Activity.RESULT_OK) {
            // Request 107 passes the RESULT_PATH text to a CacheDirTask created with argument 0;
            // no folder preference changes.
            Context base = getActivity().getBaseContext();
            // handle the selected folder path here
            new CacheDirTask(this, 0).execute(data.getExtras().getString("RESULT_PATH"));
        } else if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            int count = 0;
            if (data.hasExtra("RESULT_PATH")) {
                String filePath = data.getExtras().getString("RESULT_PATH");

                // change the preferred import directory
                SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                // Remembers the chosen file's folder as layoutimportdir; the path must have a
                // parent, since getParentFile returns null for a bare name such as theme.zip.
                editor.putString("layoutimportdir", new File(filePath).getParentFile().getPath());
                EditorApplyHelper.applyOrCommit(editor);

                // change to copy or first unzip
                if (filePath.toLowerCase().endsWith(".zip")) {
                    // let the user choose a folder of the zip file
                    try {
                        FileInputStream zipfile = new FileInputStream(filePath);
                        ZipInputStream inzip = new ZipInputStream(zipfile);
                        // Lists the XML theme entries inside the zip. The user picks one in a
                        // dialog handled by ImportResultDialogListener, given 0 in this path
                        // branch and 1 in the Uri branch.
                        List<String> dirs = new org.mapsforge.map.rendertheme.ZipXmlThemeResourceProvider(inzip).getXmlThemes();
                        // count starts at 0 and fills themes in list order. Only one branch runs
                        // per result, so it is never shared.
                        String[] themes = new String[dirs.size()];
                        for (String dirPath : dirs) {
                            themes[count++] = dirPath;
                        }
                        // An archive without XML themes shows no dialog and changes nothing.
                        if (!dirs.isEmpty()) {
                            Dialog d = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.mapstheme_title)
                                    .setSingleChoiceItems(themes, -1, new ImportResultDialogListener(MapPreferencesFragment.this, data, 0))
                                    .create();
                            d.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else { //copy directly
                    // Only a different layout path causes a switch: it stores the path, removes
                    // the r4menu preference, clears the TileMath cache and runs a DirectoryTask.
                    // Choosing the current file does none of this.
                    if (!filePath.equals(FileUtils.getLayoutPath(AFTrack.getAppContext()))) {
                        FileUtils.setLayoutPath(AFTrack.getAppContext(),filePath);

                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                                AFTrack.getAppContext()).edit().remove("r4menu").apply();

                        TileMath.clearCache();
                        FragmentActivity fa = getActivity();
                        new DirectoryTask(fa).execute("");
                    }
                }
            } else {
                //from stock file manager
                Uri selectedUri = data.getData();
                selectedUri.getAuthority();
                String filePath = selectedUri.toString();
                // On Lollipop and later, a document Uri is resolved to a real path for the .zip
                // test and the layout path; otherwise filePath stays the Uri text.
                if(FileUtils.isDocumentUri(selectedUri)){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        filePath = FileUtils.getRealPath(AFTrack.getAppContext(), selectedUri);
                    }
                }
                if (filePath.toLowerCase().endsWith(".zip")) {
                    // let the user choose a folder of the zip file
                    try {
                        ContentResolver cr = AFTrack.getAppContext().getContentResolver();
                        // The archive is read through the content resolver from the Uri itself, so
                        // this works even when filePath is only Uri text.
                        InputStream content = cr.openInputStream(selectedUri);

                        ZipInputStream inzip = new ZipInputStream(content);
                        List<String> dirs = new org.mapsforge.map.rendertheme.ZipXmlThemeResourceProvider(inzip).getXmlThemes();
                        String[] themes = new String[dirs.size()];
                        for (String path : dirs) {
                            themes[count++] = path;
                        }

                        if (!dirs.isEmpty()) {
                            Dialog d = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.mapstheme_title)
                                    .setSingleChoiceItems(themes, -1, new ImportResultDialogListener(MapPreferencesFragment.this, data,1))
                                    .create();
                            d.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else { //copy directly
                    if (!filePath.equals(FileUtils.getLayoutPath(AFTrack.getAppContext()))) {
                        // Persistent access is taken only for a layout file used directly; the zip
                        // route reads the archive once, right here.
                        takeUriPermission(selectedUri, data);
                        FileUtils.setLayoutPath(AFTrack.getAppContext(),filePath);
                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                                AFTrack.getAppContext()).edit().remove("r4menu").apply();
                        TileMath.clearCache();
                        FragmentActivity fa = getActivity();
                        new DirectoryTask(fa).execute("");
                    }
                }
            }
            // Every successful 104 result reports layoutchange true to the calling activity, even
            // when the same layout was chosen again or the zip held no themes.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("layoutchange", true);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        }
    }

    /**
     * persistence for access
     */
    public final void takeUriPermission(Uri uri, Intent resultData) {
        // Keeps only the read and write grant bits from the result, the access modes
        // takePersistableUriPermission accepts; any other bits set on the result intent are
        // dropped.
        int takeFlags = resultData.getFlags();
        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
    }

    /**
     * persists a preference value string for the given uri
     */
    public static void saveUriPreference(Context theContext, Uri theUri, String SelectionPath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(theContext);
        SharedPreferences.Editor editor = prefs.edit();
        // A null Uri is written as null, which SharedPreferences treats as removing the key, so
        // the matching getter returns its AppPaths default next time; apply saves in the
        // background.
        editor.putString(SelectionPath, theUri != null ? theUri.toString() : null);
        editor.apply();
    }
}
