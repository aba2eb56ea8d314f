package de.dortetia.aftrack.display;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.elevation.MapAttributeParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;

import app.ui2.DirDialogClickListener;
import app.ui2.FileModeFilter;
import app.ui2.DialogClickListener3;

/**
 * This class provides a file selection dialog
 * It is a list activity which will display the
 * files and directories of the current directory
 * The contents of the current directory are always
 * displayed alphabetically sorted, with the
 * directories before the files
 */
public class DirDialog extends ListActivity {
    // Default selection mode
    public static final int defaultSelectionMode = 0;
    /**
     * File name endings that are kept, compared ignoring case; null lists every file. Directories
     * are never filtered.
     */
    public String[] formatFilter = null;
    public File selectedFile;
    /**
     * One path per list row, in the same order as rowData, so a clicked position indexes both
     * lists.
     */
    public ArrayList<String> itemPaths = null;
    /**
     * Parent of the last non-root directory shown; it keeps its old value while the root is
     * displayed.
     */
    public String parentDir = "/";
    public String currentDir = "/";
    public ArrayList<HashMap<String, Object>> rowData;
    public TextView pathView;
    public InputMethodManager inputMethodManager;
    public LinearLayout selectLayout;
    public LinearLayout createLayout;
    public Button selectButton;
    public boolean canSelectDir = false;
    public boolean canSelectFile = false;
    // Stores the scroll positions of visited directories
    public final HashMap<String, Integer> scrollPositions = new HashMap<>();
    /**
     * Absolute mount points of removable storage found in onCreate; each becomes an "SD Card"
     * shortcut row outside the root.
     */
    public HashSet<String> externalStorageDirs;

    /**
     * Add a new row
     */
    public final void addRow(int imgID, String strData) {
        // The keys "key" and "image" must match the from-array given to the SimpleAdapter in
        // loadDirectory.
        HashMap<String, Object> m = new HashMap<>();
        m.put("key", strData);
        m.put("image", imgID);
        rowData.add(m);
    }


    /**
     * Sets the AppLocale
     */
    @Override
    public final void attachBaseContext(Context context) {
        String lang = AFTrack_App.getAppLanguage();
        Context resContext;
        if (!lang.equals(Locale.getDefault().getLanguage())) {
            resContext = MapAttributeParser.getLocaleResources(lang, context);
        } else {
            resContext = context;
        }
        super.attachBaseContext(resContext);
    }


    /**
     * Displays the given directory
     * If the folder cannot be read the root folder is displayed
     *
     * @param dir the new directory
     */
    public final void loadDirectory(String dir) {

        // Going up, if the new path is shorter
        boolean upStarted = dir.length() < currentDir.length();

        // Recall previous scrolling position to understand the exact
        // position we want when going up
        Integer recalledPosition = scrollPositions.get(parentDir);

        // Set current directory to be the new one
        currentDir = dir;

        // Create the lists for the views
        ArrayList<String> directories = new ArrayList<>();
        // upStarted and recalledPosition are read before currentDir and parentDir are overwritten.
        // For example, leaving "/sdcard/DCIM" (12 chars) for "/sdcard" (7 chars) counts as going
        // up and looks up the position stored for "/sdcard". The lists are rebuilt on every call,
        // so rows never pile up across directories.
        itemPaths = new ArrayList<>();

        rowData = new ArrayList<>();

        File file = new File(currentDir);
        // Opening a directory makes it the current selection for the select button.
        selectedFile = file;
        FileModeFilter filter = new FileModeFilter(this, 1);

        // Make the array of files starting from `currentDir`
        File[] files = file.listFiles(filter);

        // If we cannot start from this folder (unreadable?)...
        if (files == null) {
            // ...then switch to the root folder
            currentDir = "/";
            // If the root cannot be listed either, files stays null and the list is left empty,
            // since the root gets no navigation rows.
            file = new File(currentDir);
            files = file.listFiles(filter);
        }

        // Set the current directory path
        pathView.setText(this.getText(R.string.list_dir) + ": " + currentDir);

        // If not in the root folder, then handle "Back" directory
        if (!currentDir.equals("/")) {
            // Navigation rows come first: one per removable mount point, then the internal storage
            // shortcut when any removable one exists, then "../". Each addRow is paired with an
            // itemPaths.add so row positions and paths stay aligned.
            for (String x1 : externalStorageDirs) {
                directories.add(x1);
                addRow(R.drawable.folder, "SD Card");
                itemPaths.add(x1);
            }
            if (externalStorageDirs.size() > 0) {
                directories.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                addRow(R.drawable.folder, "Internal SD");
                itemPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            directories.add("../");
            addRow(R.drawable.folder, "../");
            // Also kept as parentDir, so the next move up can recall the position stored for it.
            itemPaths.add(file.getParent());
            parentDir = file.getParent();
        }

        // Now we have to organize the sub-files and sub-dirs
        // within the current directory
        TreeMap<String, String> dirsMap = new TreeMap<>();
        TreeMap<String, String> dirsPathMap = new TreeMap<>();
        TreeMap<String, String> filesMap = new TreeMap<>();
        TreeMap<String, String> filesPathMap = new TreeMap<>();


        // Add the sub-files and sub-folders
        if (files != null) {
            // Names are keys of TreeMaps, which gives the alphabetical order. A name and its path
            // share the same key, so both maps iterate in step.
            for (File entry : files) {
                if (entry.isDirectory()) {
                    // Add the directory to the directory tree
                    String dirName = entry.getName();
                    dirsMap.put(dirName, dirName);
                    dirsPathMap.put(dirName, entry.getPath());
                } else {
                    String fileName = entry.getName();
                    String fileNamel = fileName.toLowerCase();
                    // Suffix match ignoring case: a filter of ".gpx" keeps "Track.GPX".
                    if (formatFilter != null) {
                        // If a filter is provided...
                        boolean contains = false;
                        // Then go through all the allowed formats in the list
                        for (int i = 0; i < formatFilter.length; i++) {
                            // And if you find any that matches the end of the current file
                            if (fileNamel.endsWith(formatFilter[i].toLowerCase())) {
                                // Then this file is good
                                contains = true;
                                break;
                            }
                        }
                        if (!contains)
                            continue;
                    }

                    // Add the file to the file tree
                    filesMap.put(fileName, fileName);
                    filesPathMap.put(fileName, entry.getPath());
                }
            }
        }

        // Directories come before files, each group in TreeMap order. String order is
        // case-sensitive, so "Zeta" sorts before "alpha".
        directories.addAll(dirsMap.tailMap("").values());
        directories.addAll(filesMap.tailMap("").values());
        itemPaths.addAll(dirsPathMap.tailMap("").values());
        itemPaths.addAll(filesPathMap.tailMap("").values());

        // The adapter keeps a reference to rowData, so rows added after its construction are still
        // shown.
        SimpleAdapter dirsAdapter = new SimpleAdapter(this, rowData,
                R.layout.file_dialog_row,
                new String[]{"key","image"},
                new int[]{R.id.fdrowtext, R.id.fdrowimage});

        // These rows must be appended in the same order as the paths above to keep positions
        // aligned with itemPaths.
        for (String dir1 : dirsMap.tailMap("").values()) {
            addRow(R.drawable.folder, dir1);
        }

        for (String file1 : filesMap.tailMap("").values()) {
            addRow(R.drawable.file, file1);
        }

        dirsAdapter.notifyDataSetChanged();

        setListAdapter(dirsAdapter);

        // When going up, set selection to the previous directory.
        if (recalledPosition != null && upStarted) {
            // recalledPosition is the row that was clicked to leave this directory, so that entry
            // is brought back into view.
            getListView().setSelection(recalledPosition);
        }
    }


    /**
     * Hide the create panel and show the select panel
     * @param view the current view
     */
    public final void showSelectPanel(View view) {
        // Then the filename one dialog is hiding
        createLayout.setVisibility(View.GONE);
        // And the directory selection one appears
        selectLayout.setVisibility(View.VISIBLE);
        // Hide the soft keyboard
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Selection mode is directory, I have to allow the
        // user to select the current one (since not a real file)
        if (canSelectDir)
            selectButton.setEnabled(true);
    }


    /** Called when the activity is created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled result is preset, so leaving by Back or Cancel reports no selection. A
        // chosen file replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, getIntent());

        setContentView(R.layout.file_dialog_main);

        pathView = findViewById(R.id.path);

        inputMethodManager = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // A set, so a mount point reported on several lines is added once. Its iteration order,
        // and so the order of the SD Card rows, is not fixed.
        final HashSet<String> dirs = new HashSet<>();
        String mounts = "";
        try {

            // The mount table is taken from the output of the "mount" command. Any failure leaves
            // mounts empty, and then no removable storage is offered.
            ProcessBuilder pb = new ProcessBuilder();
            pb.command("mount");
            pb.redirectErrorStream(true); // merge stderr into stdout
            Process process = pb.start();
            InputStream is = process.getInputStream();
            byte[] buf = new byte[1024];
            int read;
            while ((read = is.read(buf)) != -1) {
                mounts = mounts + new String(buf, 0, read);
            }
            is.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Collect the removable storage mount points
        String[] mountPoints = mounts.split("\n");
        // Each output line describes one mount; lines mentioning asec are skipped.
        for (String mPoint : mountPoints) {
            if (mPoint.toLowerCase(Locale.US).contains("asec")) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                // Newer output reads "device on /path type fs ..." and older output "device /path
                // fs ...", so the path is token 2 after "on", else token 1. Short or empty lines
                // throw here and are dropped by the catch.
                String[] mPointSplit = mPoint.split(" ");
                try {
                    File mPointFile;
                    if (mPointSplit[1].equals("on")) {
                        mPointFile = new File(mPointSplit[2]);
                    } else {
                        mPointFile = new File(mPointSplit[1]);
                    }
                    boolean add = false;
                    if (Build.VERSION.SDK_INT >= 21) {
                        add = Environment.isExternalStorageRemovable(mPointFile);
                    }
                    // A mount point is kept only if the system reports it removable, it is
                    // readable and its total size is nonzero.
                    if (add && mPointFile.canRead() && mPointFile.getTotalSpace() > 0) {
                        dirs.add(mPointFile.getAbsolutePath());
                    }
                } catch (Exception ignored) {
                }
            } else {
                // Before API 21 only read-write vold mounts of the listed filesystems count. Every
                // token that is an absolute path and not the vold device is kept, e.g.
                // "/dev/block/vold/179:1 /mnt/extSdCard vfat rw" yields "/mnt/extSdCard".
                if (mPoint.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4|sdcardfs).*rw.*")) {
                    String[] mPointSplit = mPoint.split(" ");
                    for (int k = 0; k < mPointSplit.length; k++) {
                        if (!mPointSplit[k].startsWith("/")) {
                            continue;
                        }
                        if (mPointSplit[k].toLowerCase(Locale.US).contains("vold")) {
                            continue;
                        }
                        dirs.add(mPointSplit[k]);
                    }
                }
            }
        }

        for (String e : dirs) {
        }

        externalStorageDirs = dirs;

        for (String f : externalStorageDirs) {
        }


        // Get the intent
        Intent intent = this.getIntent();

        intent.getIntExtra("SELECTION_MODE", 0);

        // Restrict selection to some file formats
        formatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        // Without either flag the list can be browsed, but neither a file nor a directory can be
        // returned.
        canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
        canSelectFile = intent.getBooleanExtra("CAN_SELECT_FILE", false);

        selectLayout = findViewById(R.id.fdLinearLayoutSelect);
        createLayout = findViewById(R.id.fdLinearLayoutCreate);
        createLayout.setVisibility(View.GONE);

        // Set first button action - select
        selectButton = findViewById(R.id.fdButtonSelect);
        // Starts disabled; only canSelectDir enables it, either here at start or when a directory
        // is clicked.
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(new DirDialogClickListener(this, 0));

        // Hide select button, if file selection
        if (canSelectFile) {
            // In file mode a tap on a file returns at once, so the select button is not needed.
            selectButton.setVisibility(View.INVISIBLE);
        }

        // Set second button action - cancel
        Button cancelButton = findViewById(R.id.fdButtonCancel);
        cancelButton.setOnClickListener(new DirDialogClickListener(this, 1));

        // Hide the list layout, if file selection
        if (canSelectFile) {
            findViewById(R.id.fdLinearLayoutList).setVisibility(View.GONE);
        }
        String startPath = intent.getStringExtra("START_PATH");

        // A path saved in the instance state wins over the one in the intent
        if (savedInstanceState != null) {
            // If the saved state holds no "dir", startPath becomes null here and falls through to
            // external storage.
            startPath = savedInstanceState.getString("dir");
        }

        // Start from the external storage directory if startPath was not set before
        if (startPath == null) {
            startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // In directory mode the start directory can be returned without any click.
        if (canSelectDir) {
            selectedFile = new File(startPath);
            selectButton.setEnabled(true);
        }

        // loadDirectory falls back to the root when startPath cannot be listed.
        loadDirectory(startPath);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) { super.onConfigurationChanged(conf); }

    /**
     * This function is called when an element of the list is selected
     * If the selected element is a directory, open it and display the
     * sub-directories
     * @param l the list view where the click happened
     * @param v the view that was clicked
     * @param position the position that was clicked
     * @param id the id of the view
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes itemPaths, which loadDirectory fills in row order, including the
        // navigation rows.
        File sel = new File(itemPaths.get(position));

        // Show the select panel
        showSelectPanel(v);

        // If the user clicks on a directory
        if (sel.isDirectory()) {
            // A readable directory is opened, and the clicked row index is stored under the
            // directory being left. Going back up selects that row again.
            if (canSelectDir) {
                // Then enable the select folder button
                selectButton.setEnabled(true);
            }
            // The directory is readable
            if (sel.canRead()) {
                // Remember the scroll position of the current directory
                scrollPositions.put(currentDir, position);
                // Load the selected directory
                loadDirectory(itemPaths.get(position));

                if (canSelectDir) {
                    selectedFile = sel;
                    v.setSelected(true);
                    selectButton.setEnabled(true);
                }
            }

            // The directory is not accessible
            else {
                // Nothing is loaded, so the list stays on the current directory.
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle("[" + sel.getName() + "] " + this.getText(R.string
                                .list_cant_read_folder))
                        .setPositiveButton("OK",
                                new DialogClickListener3(1, this))
                        .show();
            }
        }

        // In the other hand, if it was a file to select, then select the file
        // and return
        else if (canSelectFile) {
            // The result path is put into the launching intent, which is handed back with
            // RESULT_OK.
            selectedFile = sel;
            getIntent().putExtra("RESULT_PATH", selectedFile.getPath());
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back as the start path when the activity is recreated.
        outState.putString("dir", currentDir);
    }


}
