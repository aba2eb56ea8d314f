/*
 * Shows the offline map catalogue as a single-choice list and imports new maps from picked files,
 * directories, document trees and downloads. onActivityResult only stores a successful result, and
 * onResume processes it: it dispatches on the request code, hands work to background tasks and
 * handlers, and then rebuilds the list from MapManager's sorted maps with the default map's row
 * checked. Directory imports can group several files into one set record, whose bounds grow with
 * each map added to it. Map state lives in MapManager's static fields, which the import helpers
 * reset or replace after adding maps.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import app.paths.AppPaths;
import app.download.DownloadFileAsync_tst;
import app.elevation.MapAttributeParser;
import app.files.FileUtils;
import app.handlers.TaskHandler;
import app.log.Log2;
import app.settings.MapPreferencesFragment;
import app.track.BackgroundTask;
import app.track.DatabaseAccess;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.NavDataManager;
import app.track.RouteWorkerThread;
import app.ui.DialogClickHandler;
import app.ui.DialogClickListener2;
import app.ui.MultiDialogListener;
import util.StringUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.lite.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the list state shared by the lifecycle callbacks, the menu handlers and the import
 * helpers. mapEntries is replaced from MapManager.getSortedMaps on each refresh rather than edited
 * in place; the set importers are the exception and append their new set record.
 */
public class OfflineMapListFragment extends ListFragment {
	public EditText searchText;
	public SearchView searchView;

	/**
	 * Last text passed to applySearch, kept together with the SearchView it came from.
	 */
	public String searchQuery = "";
	public ArrayList<MapInfo> mapEntries;

	public View emptyView;
	public Handler handler;
	public ArrayAdapter adapter;

	/**
	 * Row to check in the list; onActivityCreated only selects a row when this is not -1.
	 */
	public int selectedIndex = -1;
	public long currentMapId = -1;
	/**
	 * 0 sorts by id and 1 by name, as the two sort menu items set it. onCreateView replaces this
	 * default with the value stored under "mapsortid".
	 */
	public int sortMode = 1;
	/**
	 * Set by onActivityResult and cleared at the end of onResume, so each stored result is
	 * processed once, after the fragment has resumed and its list view exists.
	 */
	public boolean resultPending = false;
	public Intent     resultData;
	public int resultRequestCode;
	public int resultCode;
	/**
	 * Mode value passed to several listener objects.
	 */
	public final static int NONE = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// this fragment contributes entries to the options menu
		setHasOptionsMenu(true);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so sortMode here is the stored preference rather than the
		// field's initial value.
		mapEntries = MapManager.getSortedMaps(sortMode);
		adapter = new WaypointListAdapter(this, getActivity(),
				R.layout.list_row_2_map, mapEntries);
		setListAdapter(adapter);
		getListView();
		if (emptyView!=null)
			getListView().setEmptyView(emptyView);
		getListView().setTextFilterEnabled(true);
		getListView().setItemsCanFocus(false);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setSmoothScrollbarEnabled(true);
		getListView().setOnCreateContextMenuListener(new ContextMenuHandler(this, 1));
		getListView().setOnItemClickListener(new ItemClickListener2(3, this));
		// The root view takes focus so that the key listener set below receives key events.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new BackKeyListener(this, NONE));

		// deal with selection
		if (selectedIndex != -1) {
			getListView().setSelection(selectedIndex);
			getListView().setItemChecked(selectedIndex, true);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// remember the result, it is handled in onResume
		if (resultCode == Activity.RESULT_OK) {
			resultPending = true;
			resultRequestCode = requestCode;
			this.resultCode = resultCode;
			resultData = data;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.list_offlinemap, container, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// When the preference is missing this yields 0, which sorts by id.
		sortMode = settings.getInt("mapsortid", 0);

		currentMapId = MapManager.defaultMapId;
		selectedIndex = MapManager.indexOfMap(currentMapId);

		emptyView = view.findViewById(R.id.empty);

		final ImageView clearButton = view.findViewById(R.id.clear);
		// The four toolbar buttons share one listener class and are told apart by the modes 0 to
		// 3.
		clearButton.setOnClickListener(new MapMenuClickListener2(this, 0));

		final ImageView addButton = view.findViewById(androidx.appcompat.R.id.add);
		addButton.setOnClickListener(new MapMenuClickListener2(this, 1));

		final ImageView loadDirector = view.findViewById(R.id.loaddir);
		loadDirector.setOnClickListener(new MapMenuClickListener2(this, 2));

		final ImageView downloadButton = view.findViewById(R.id.download);
		downloadButton.setOnClickListener(new MapMenuClickListener2(this, 3));

		final RelativeLayout rl = view.findViewById(R.id.search_field);
		// The search field starts hidden; text typed into searchText goes to SearchTextWatcher.
		rl.setVisibility(View.GONE);
		searchText = view.findViewById(R.id.search_text);
		searchText.addTextChangedListener(new SearchTextWatcher(this, NONE));

		return view;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();

		// don't retain references to detached resources
		emptyView = null;
		searchText = null;
		searchView = null;
		// The adapter and mapEntries are emptied before the references are dropped;
		// onActivityCreated builds both again when the view is recreated.
		adapter.clear();
		mapEntries.clear();
		adapter = null;
		mapEntries = null;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// deal with activity results
		if (resultPending) {

			int requestCode = resultRequestCode;
			int resultCode = this.resultCode;
			Intent data = resultData;
			File file = null;
			// openFilePicker starts request 104. A RESULT_PATH extra comes from the DirDialog
			// picker; otherwise the chosen document arrives as the Intent's data URI from the
			// system picker.
			if (requestCode == 104 && resultCode == Activity.RESULT_OK) {

				//we have a nonstandard file selector dir dialog
				if (data.hasExtra("RESULT_PATH")) {
					String outPath = data.getExtras().getString("RESULT_PATH");
					// The folder of the chosen file becomes the next start path for the pickers,
					// e.g. "/sdcard/maps/a.map" stores "/sdcard/maps".
					FileUtils.setStartPath(AFTrack.getAppContext(), new File(outPath).getParentFile().getPath());

					if ( MapManager.addFile(outPath) == true ) {
						mapEntries.clear();
						mapEntries = MapManager.getSortedMaps(sortMode);
						long currentId = MapManager.defaultMapId;
						int ix = -1;
						adapter.clear();
						// ix starts at -1 and is raised before the compare, so it equals the row
						// of the matching entry; with the default map third in the list,
						// selectedIndex becomes 2.
						for ( MapInfo mapm : mapEntries){
							addEntry(mapm);
							ix ++;
							if ( currentId == mapm.id)
								selectedIndex = ix;
						}
						getListView().setSelection(selectedIndex);
						getListView().setItemChecked(selectedIndex, true);
						adapter.notifyDataSetChanged();
						// After the rebuild, the current map is cleared and defaultMapId is set to
						// -1. As a result, the closing refresh of onResume checks row 0 unless
						// some entry has id -1.
						MapManager.loaded = true;
						MapManager.currentMap = null;
						MapManager.defaultMapId = -1;
						AFTrack.sensorsRegistered = true;
					}
					//nonstandard file selector
				} else if (data.hasExtra("doenload_file")) {
					// This extra is only logged.
					String outPath = data.getExtras().getString("doenload_file");
					Log2.i("downlaod", "found " + outPath);
				} else {
					Uri uri = data.getData();
					DocumentFile sf = DocumentFile.fromSingleUri(getActivity(), uri);
					// A plain document result is processed only from API level Q upward; below
					// that this branch does nothing with it.
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
						String path = null;
						// Only the read grant carried by the result is persisted, so the document
						// can be reopened later without the picker.
						int modeFlags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
						AFTrack.getAppContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);

						boolean internal = false;
						if ( FileUtils.isInternalUri(uri))
							internal = true;
						// An external file with a map extension is not imported here. The dialog
						// lets the user copy it (SaveFileClickListener mode 1), move it (mode 0)
						// or cancel.
						if ( internal == false && MapManager.isMapExtension(sf.getName()) == true ) {
							String name = sf.getName();
							new AlertDialog.Builder(getActivity()).setTitle(name)
									.setMessage(R.string.move_to_internal)
									.setPositiveButton(R.string.copy, new SaveFileClickListener(this, sf, name, 1))
									.setNeutralButton(R.string.cancel, new ClearSearchClickListener(this, 0))
									.setNegativeButton(R.string.move, new SaveFileClickListener(this, sf, name, 0))
									.create().show();
						} else {
							path = FileUtils.getFilePath(getActivity(), sf.getUri());
							String sfName = sf.getName();
							// Everything after the last dot is kept, e.g. "area.TFW" gives "TFW",
							// which is lower-cased for the world-file test; a name without a dot
							// is kept whole.
							sfName = sfName.substring(sfName.lastIndexOf(".") + 1);   // strip to ext.
							boolean isGeoRef = "tfw,pfw,jfw,jgw,wld".contains(sfName.toLowerCase());

							// World files are copied into AppPaths.mapDir and not registered as
							// maps. Without a resolved path, they fall through to the map import
							// below.
							if (path != null && isGeoRef ) {
								// world files are copied into the map directory
								File f4 = new File(AppPaths.mapDir, sf.getName());
								FileUtils.copyDocument(getActivity(), sf, f4);
							} else {
								File f2 = null;
								// For an external document, the path is used when it is readable
								// or when the document itself cannot be read. Otherwise f2 stays
								// null and refreshAfterImport loads through the DocumentFile.
								if (internal == false && path != null) {
									File pathFile = new File(path);
									String pfxname = MapManager.getExtensionTarget(sf.getName());
									if (pfxname != null) {
										String targetPath = path.substring(0, path.lastIndexOf(".") + 1);
										targetPath = StringUtils.concat(targetPath, pfxname);
										File f3 = new File(targetPath);
									}
									if (pathFile.canRead() || !sf.canRead()) {
										f2 = pathFile;
									}
								} else if (path != null) {
									f2 = new File(path);
									if (f2.canRead()) {  //load by path, not by document
										sf = null;
									}
								}
								refreshAfterImport(sf, f2);
							}
						}
					}
				}

			} else if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
				// Request 105 shows a modal progress dialog and passes the whole result Intent to
				// a BackgroundTask. A ProgressHandler in mode 0 is stored in the handler field
				// before the task starts.
				final OrientationLockProgressDialog dialog = new OrientationLockProgressDialog(getActivity());
				dialog.setMessage(getResources().getText(R.string.waiting_while_loading));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				handler = new ProgressHandler(this, dialog, 0);

				BackgroundTask task = new BackgroundTask(this, data);
				task.start();
				//========================================================================
			} else if (requestCode == 115 && resultCode == Activity.RESULT_OK) {
				final OrientationLockProgressDialog dialog = new OrientationLockProgressDialog(getActivity());
				dialog.setMessage(getResources().getText(R.string.waiting_while_loading));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				// Request 115 loads a directory on this thread. The number of maps loaded is then
				// sent through the mode 1 ProgressHandler as the message code.
				int newMapsLoaded = 0;
				handler = new ProgressHandler(this, dialog, 1);
				if (data.hasExtra("RESULT_PATH")) {
					try {
						// strictFlag is set only for the path-based directory load.
						MapManager.strictFlag = true;
						String path = data.getExtras().getString("RESULT_PATH");
						// DirDialog returns a file path, so its parent is the directory to load.
						File dir = new File(path).getParentFile(); //to path not filename
						newMapsLoaded = loadMapDirectory(dir);
					} catch (Exception e1) {
						Log2.i("AFTrack", "Map load " + e1);
					}
				} else {   //SAF
					Uri uri = data.getData();

					// For a tree, both the read and the write grants carried by the result are
					// persisted.
					int modeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
					getActivity().getContentResolver().takePersistableUriPermission(uri, modeFlags);

					DocumentFile d = DocumentFile.fromTreeUri(getActivity(), uri);

					// internal directories are read by path when possible
					if (FileUtils.isInternalUri(uri)) {
						String internalPath = FileUtils.getFilePath(AFTrack.getAppContext(), d.getUri());
						if (internalPath != null) {
							file = new File(internalPath);
						}
						if (file != null && file.canRead() && file.canWrite())
							newMapsLoaded = loadMapDirectory(file);
						else
							newMapsLoaded = importFromTree(uri);
					} else {
						newMapsLoaded = importFromTree(uri);
					}
				}
				handler.sendEmptyMessage(newMapsLoaded);
			} else if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
				if (data.hasExtra("RESULT_PATH")) {
					String outPath = data.getExtras().getString("RESULT_PATH");
					// Request 108 handles downloads. Zip names that start with one of the listed
					// prefixes, or contain "Elevate.zip", go to DownloadFileAsync_tst; other zips
					// go to DownloadTask with a DownloadHandler.
					if (outPath.endsWith(".zip")){
						getListView().setKeepScreenOn(true);
						// themes, actions and elevation archives use the generic downloader
						if (outPath.startsWith("mf-theme") ||
								outPath.startsWith("orux-mf-theme") ||
								outPath.startsWith("locus-actions") ||
								outPath.startsWith("bikecomputer-mf-theme") ||
								outPath.startsWith("backcountrynav-action") ||
								outPath.contains("Elevate.zip") ){
							DownloadFileAsync_tst downloader = new DownloadFileAsync_tst(AFTrack.getAppContext());
							downloader.execute(outPath);
						} else {
							File dstdir = null;
							// With scoped storage, downloads go to AppPaths.mapDir; otherwise they
							// go to the pickers' last start path.
							if ( AppPaths.scopedStorage == true )
								dstdir = new File(AppPaths.mapDir);
							else
								dstdir = new File(FileUtils.getStartPath(AFTrack.getAppContext()));
							String dstname = outPath.substring(outPath.lastIndexOf("/") + 1);
							try {
								// The last path segment is URL-decoded, e.g. "my%20map.zip"
								// becomes "my map.zip"; on an encoding error the raw name is kept.
								dstname = URLDecoder.decode(dstname, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							DownloadHandler downloadHandler = new DownloadHandler(this, dstname, dstdir, dstdir + "/" + dstname);
							DownloadTask dtmt = new DownloadTask(this, getActivity(), outPath, dstdir.getAbsolutePath(), downloadHandler);
							dtmt.execute(new Context[0]);
						}
					} else {
						getListView().setKeepScreenOn(true);
						File dstdir = null;
						if ( AppPaths.scopedStorage == true )
							dstdir = new File(AppPaths.mapDir);
						else
							dstdir = new File( FileUtils.getStartPath(AFTrack.getAppContext()));
						String dstname = outPath.substring(outPath.lastIndexOf("/") + 1);
						File dstf = new File( dstdir.toString() + "/" + dstname);
						MessageHandler dtmfh = new MessageHandler(this, dstname, dstf, 0);
						// remove existing entries of the target file before download
						try {
							for (MapInfo mapm : mapEntries ) {
								if (mapm.path.equalsIgnoreCase(dstf.getAbsolutePath() )) {
									MapManager.removeMap(mapm.id);
								}
							}
						} catch (Exception e) {}
						DownloadTask dtmt = new DownloadTask(this, getActivity(),outPath, dstdir.getAbsolutePath(), dtmfh);
						dtmt.execute(new Context[0]);
					}

				} else if (data.hasExtra("doenload_url")) {
					String url = data.getExtras().getString("doenload_url");
					Log2.i("downlaod", "url " + data.getExtras().getString("doenload_url"));
					if (url.endsWith(".zip")){
						getListView().setKeepScreenOn(true);
						// themes, actions and elevation archives use the generic downloader
						if (url.startsWith("mf-theme") ||
								url.startsWith("orux-mf-theme") ||
								url.startsWith("locus-actions") ||
								url.startsWith("bikecomputer-mf-theme") ||
								url.startsWith("backcountrynav-action") ||
								url.contains("Elevate.zip") ){
							DownloadFileAsync_tst downloader = new DownloadFileAsync_tst(AFTrack.getAppContext());
							downloader.execute(url);
						} else {
							File f = null;
							if ( AppPaths.scopedStorage == true )
								f = AFTrack.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
							else
								f = new File(FileUtils.getStartPath(AFTrack.getAppContext()));
							String newname = url.substring(url.lastIndexOf("/") + 1);
							File f2 = new File(f.toString(), newname);
							f2.delete();
							FileDownloadTask dt = new FileDownloadTask(this, this, Uri.parse(url), Uri.fromFile(f2));
							dt.start();
						}
					} else {
						downloadMap(url);
					}
				}
			} else if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Only pluginType 100 triggers work: handler becomes a TaskHandler in mode 6,
					// and then run() is called directly on this thread.
					if (bundle.containsKey("usePlugin")) {
						int pluginType = bundle.getInt("pluginType");
						if (pluginType == 100) {
							handler = new TaskHandler(6, this);
							new RouteWorkerThread(this, "OfflineSet-Thread", 2).run();
						}
					}
				}
			}
		}

		//refresh list ---------------------------
		resultPending = false;
		// This loop starts ix at 0 and raises it after the compare; both forms give the row
		// position. When no entry matches defaultMapId, row 0 is checked.
		selectedIndex = 0;
		long currentId = MapManager.defaultMapId;
		mapEntries.clear();
		mapEntries = MapManager.getSortedMaps(sortMode);
		int ix = 0;
		adapter.clear();
		for (MapInfo mapm : mapEntries) {
			addEntry(mapm);
			if (currentId == mapm.id)
				selectedIndex = ix;
			ix++;
		}
		getListView().setSelection(selectedIndex);
		getListView().setItemChecked(selectedIndex, true);
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onStart() {

		super.onStart();
	}

	@Override
	public final void onPause() {

		super.onPause();
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		// Both sort items store the mode under "mapsortid", rebuild the list and check the default
		// map's row again. Any other item also returns true, so it counts as handled.
		switch (item.getItemId()) {

			case R.id.menu_sortbyid_id:
				sortMode = 0;
				MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "mapsortid", sortMode);
				mapEntries.clear();
				mapEntries = MapManager.getSortedMaps(sortMode);
				adapter.clear();
				for ( MapInfo mapm : mapEntries){
					addEntry(mapm);
				}
				// The row is taken from MapManager's index of the default map, not found by
				// scanning mapEntries.
				selectedIndex = MapManager.indexOfMap(MapManager.defaultMapId);
				getListView().setSelection(selectedIndex);
				getListView().setItemChecked(selectedIndex, true);
				adapter.notifyDataSetChanged();
				return true;
			case R.id.menu_sortbyname_id:
				sortMode = 1;
				MapAttributeParser.saveIntPreference(AFTrack.getAppContext(), "mapsortid", sortMode);
				mapEntries.clear();
				mapEntries = MapManager.getSortedMaps(sortMode);
				adapter.clear();
				for ( MapInfo mapm : mapEntries){
					addEntry(mapm);
				}
				selectedIndex = MapManager.indexOfMap(MapManager.defaultMapId);
				getListView().setSelection(selectedIndex);
				getListView().setItemChecked(selectedIndex, true);
				adapter.notifyDataSetChanged();
				return true;
		}
		return true;
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// info.position is the adapter row the menu was opened on. Item ids 1 to 4 lead to delete,
		// edit, show and return, and any other id is left unhandled.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
			case 1:
				confirmDelete(info.position);
				return true;
			case 2:
				showEditDialog(((MapInfo) adapter.getItem(info.position)).id);
				return true;
			case 3:
				showSelectedMap(info.position);
				return true;
			case 4:
				returnSelectedMap(info.position);
				return true;
		}
		return false;
	}

	/**
	 * Returns the row's id and path with "map" set to "calibrate", then finishes the activity. The
	 * result is set on the parent activity when there is one.
	 */
	public final void returnSelectedMap(int position) {
		Intent intent = new Intent();
		intent.putExtra("id",((MapInfo) adapter.getItem(position)).id);
		intent.putExtra("filename",((MapInfo) adapter.getItem(position)).path);
		intent.putExtra("map","calibrate");
		((getActivity()==null || getActivity().getParent()==null) ? getActivity() : getActivity().getParent()).setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Makes the row's map current in MapManager before returning "map"="show" with
	 * "maptype"="offline". The result is set on the parent activity when there is one.
	 */
	public final void showSelectedMap(int position) {

		MapInfo mapm = (MapInfo) adapter.getItem(position);
		MapManager.setCurrentMapId(mapm.id);

		Intent intent = new Intent();
		intent.putExtra("map","show");
		intent.putExtra("maptype","offline");
		intent.putExtra("id",mapm.id);

		((getActivity()==null || getActivity().getParent()==null) ? getActivity() : getActivity().getParent()).setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Only the Yes button acts, through DialogClickListener2 in mode 3 with the row position; No
	 * just closes the dialog.
	 */
	public final void confirmDelete(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_menu_delete);
		builder.setTitle(R.string.delete_dialog);
		builder.setPositiveButton(R.string.yes, new DialogClickListener2(this, position, 3));
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Keeps the screen on while DeleteFileTask runs with path2 and key; the UiHandler callback is
	 * created with message and mode 3.
	 */
	public final void runMapTask(String path2, String key, String message) {
		getListView().setKeepScreenOn(true);
		android.support.v4.media.UiHandler callback = new android.support.v4.media.UiHandler(this, message, 3);
		DeleteFileTask dtmt = new DeleteFileTask(this, getActivity(),path2, key, callback);
		dtmt.execute(new Context[0]);
	}

	/**
	 * With scoped storage from API level Q upward, the target is the map directory from
	 * MapPreferencesFragment; otherwise it is the start path. In both cases an existing file of
	 * the same name is deleted first, so FileDownloadTask writes a fresh file.
	 */
	public final void downloadMap(String url) {
		getListView().setKeepScreenOn(true);
		File dstdir = null;
		if ( AppPaths.scopedStorage == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Uri dstu = MapPreferencesFragment.getMapDirectory(AFTrack.getAppContext());
			dstdir = new File(dstu.toString());
			// When the directory URI string is not a writable file path, the download goes through
			// the document tree. If the tree is not writable either, a dialog offers to open the
			// settings and the method returns.
			if (!dstdir.canWrite() ) {
				// no file access, go through the document tree
				DocumentFile df = FileUtils.getDocumentDir(AFTrack.getAppContext(), dstu);
				if ( df.canWrite() == false ) {
					new AlertDialog.Builder(this.getActivity()).setIcon(R.drawable.icon).setTitle(R.string.app_name)
							.setMessage(getString(R.string.no_map_directory))
							.setPositiveButton(R.string.ok, new SettingsLauncher(1, this))
							.setNegativeButton(R.string.cancel, null).create().show();
					return;
				}

				//search for old entry, delete and load new
				DocumentFile deletef = df.findFile(Uri.parse(url).getLastPathSegment());
				// An old document with the same last path segment is deleted and the method calls
				// itself. The second call finds no old entry and creates a new one, so a URL
				// ending in "/a.map" replaces "a.map" in two passes.
				if (deletef != null) {
					deletef.delete();
					downloadMap(url); //load file
					return;
				}
				//new file entry, store
				String newname = Uri.parse(url).getLastPathSegment();
				if ( newname != null ) {
					Uri f2u = Uri.withAppendedPath(MapPreferencesFragment.getMapDirectory(AFTrack.getAppContext()), newname);
					File f2 = new File(f2u.toString());
					if (f2.canWrite() == false) {
						f2 = new File(AppPaths.mapDir, newname);
					}
					// The download writes to the URI of the newly created document.
					DocumentFile f3 = df.createFile("application/binary", Uri.parse(url).getLastPathSegment());
					FileDownloadTask dt = new FileDownloadTask(this, this, Uri.parse(url), f3.getUri());
					dt.start();
					return;
				}
				// Reached only when the URL has no last path segment.
				Log2.i("OfflineMapListFragment", "can't find name " + url);
				return;
			}
		} else {
			dstdir = new File( FileUtils.getStartPath(AFTrack.getAppContext()));
		}
		// dstdir here is either the start path or a writable map directory. The name is the text
		// after the last slash, e.g. a URL ending in "/x/b.map" gives "b.map".
		String newname = url.substring(url.lastIndexOf("/") + 1);
		File f2 = new File(dstdir.toString(), newname);
		f2.delete();
		FileDownloadTask dt = new FileDownloadTask(this, this, Uri.parse(url), Uri.fromFile(f2));
		dt.start();
	}

	/**
	 * Stores the query and the SearchView, then hands the text to the adapter's Filter, which
	 * filters asynchronously.
	 */
	public final void applySearch(SearchView searchView2, String text) {
		searchQuery = text;
		searchView = searchView2;
		adapter.getFilter().filter(text);
		adapter.notifyDataSetChanged();
	}
//========================================================================

	/**
	 * Extracts the .map and .poi entries of a zip archive into the target directory.
	 * @return path of the last extracted .map file, null on error
	 */
	public static String extractZip(OfflineMapListFragment fragment, String targetDir, String zipPath) {
		// The trailing slash makes the prefix test stricter: with target "/maps/", an entry
		// resolving to "/maps2/a.map" fails the test, while a prefix of "/maps" would accept it.
		if (!targetDir.endsWith("/")) {
			targetDir = targetDir.concat("/");
		}
		try (FileInputStream fis = new FileInputStream(zipPath);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
			byte[] buffer = new byte[8192];
			String mapName = null;
			// Entries that are not directories, .map or .poi files are passed over by the next
			// getNextEntry call.
			while (true) {
				ZipEntry entry = zis.getNextEntry();
				if (entry == null) {
					break;
				}
				String name = entry.getName();
				// entries resolving outside the target directory are skipped
				if (entry.isDirectory()) {
					File dir = new File(targetDir, name);
					if (!dir.getCanonicalPath().startsWith(targetDir)) {
						continue;
					}
					dir.mkdirs();
					continue;
				}
				// Each .map entry is streamed to disk in 8 KB chunks. mapName keeps the last one,
				// so an archive with two maps returns the path of the second.
				if (name.endsWith(".map")) {
					File out = new File(targetDir, name);
					if (!out.getCanonicalPath().startsWith(targetDir)) {
						continue;
					}
					try (FileOutputStream fos = new FileOutputStream(out)) {
						int read;
						while ((read = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
						}
					}
					zis.closeEntry();
					mapName = name;
				}
				// .poi entries are extracted the same way but never change the returned path.
				if (name.endsWith(".poi")) {
					File out = new File(targetDir, name);
					if (!out.getCanonicalPath().startsWith(targetDir)) {
						continue;
					}
					try (FileOutputStream fos = new FileOutputStream(out)) {
						int read;
						while ((read = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
						}
					}
					zis.closeEntry();
				}
			}
			zis.close();
			// For example, target "/data/maps/" and entry "alps.map" give "/data/maps/alps.map".
			// An archive without a .map entry gives null, even when .poi files were written.
			return mapName != null ? targetDir + mapName : null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * loadMapDirectory
	 * @return number of maps loaded
	 */
	public final int loadMapDirectory(File dir) {
		// Returns 1 for a catalog or .000 directory, and 1 for a multimap only when addFile
		// succeeds. Otherwise it returns the number of files added to a new set record, or 0 when
		// nothing matched or an exception was caught.
		int ret = 0;
		try {
			final ArrayList<File> files = new ArrayList<>();
			// A null listing from an unreadable directory makes Arrays.asList throw, which ends in
			// the catch and returns 0.
			final File[] dir0 = dir.listFiles(new ExtensionFileFilter(0));
			files.addAll(Arrays.asList(dir0));
			// keep at most three entries unless the last one is a catalog
			while (files.size() > 3) {
				File file = files.get(files.size() - 1);
				if (!file.getName().endsWith(".031")) {
					files.remove(files.size() - 1);
				} else
					break;
			}

			int catalogIndex = -1;
			boolean mapPresent = false;
			int set000Count = 0;
			int k = -1;
			// Only files listed before CATALOG.031 are counted, because the scan stops at the
			// catalog.
			for (File file2 : files) {
				k++;
				// stop at the catalog
				if (file2.getName().equalsIgnoreCase("CATALOG.031")) {
					catalogIndex = k;
					break;
				}
				if (file2.getName().endsWith(".000")){
					set000Count++;
				}
				// scan for .map files
				if (file2.getName().endsWith(".map")) {
					mapPresent = true;
				}
			}

			// make multimap if required
			if (mapPresent && files.size() > 0) {
				if (MapManager.addFile(dir.getAbsolutePath() + ".multimap")) {
					ret = 1;
				}
				return ret;
			}

			// is there a catalog
			if (catalogIndex >= 0) {
				MapManager.addFile(files.get(catalogIndex).getAbsolutePath());
				return 1;
			} else if (set000Count > 0) { // from maptype .000
				// A directory holding .000 files is registered through a "tmp.031" path inside it.
				MapManager.addFile(dir.getAbsolutePath() + "/tmp.031");
				return 1;
			}
			// create an imaginary catalog for the maptypes added to this set
			if (files.size() == 0) {
				return 0;
			}
			// The new set record's bounds start at extremes so the first loaded map's values
			// replace them, e.g. east -90000000 becomes a map's east of 4000000.
			MapInfo mapm2 = new MapInfo();
			mapm2.path = dir.getAbsolutePath() + ".mapset";
			mapm2.title = dir.getName();
			mapm2.minZoom = 1;
			mapm2.maxZoom = 1;
			mapm2.offsetX = 0;

			mapm2.timestamp = -1;
			mapm2.east = -90000000;
			mapm2.south = 90000000;
			mapm2.north = -180000000;
			mapm2.west = 180000000;

			DatabaseAccess dba = (DatabaseAccess) MapManager.database.delegate;
			// The record is inserted first to obtain its id, parsed from the last segment of the
			// returned URI. It is added to MapManager.maps before that id is checked.
			mapm2.id = java.lang.Long.parseLong(dba.insert2(MapInfo.MAPS_URI, android.support.v4.media.session.AppDatabase.mapValues(mapm2)).getLastPathSegment());
			MapManager.maps.add(mapm2);
			if (mapm2.id == -1) {
				return 0;
			}

			int loaded = 0;
			for (File file3 : files) {
				String path = file3.getPath();
				// Paths already known are skipped. Each added map is read back as
				// MapManager.currentMap and widens the set.
				if (!MapManager.containsPath(path) && MapManager.addMap(path, null, mapm2.id)) {
					loaded++;
					MapInfo mapm3 = MapManager.currentMap;
					// widen the set bounds by the loaded map
					mapm2.east = Math.max(mapm3.east, mapm2.east);
					mapm2.south = Math.min(mapm3.south, mapm2.south);
					mapm2.north = Math.max(mapm3.north, mapm2.north);
					mapm2.west = Math.min(mapm3.west, mapm2.west);
					// offsetY and tileWidth hold midpoints: east 10 and south 4 give 10 - 6/2 = 7,
					// and north 8 and west 2 give 2 + 6/2 = 5. Zoom, offsetX, description and
					// dataLevel come from the last map added.
					mapm2.offsetY = mapm2.east - (mapm2.east - mapm2.south) / 2;
					mapm2.tileWidth = mapm2.west + (mapm2.north - mapm2.west) / 2;
					mapm2.description = mapm3.description;
					mapm2.minZoom = mapm3.minZoom;
					mapm2.maxZoom = mapm3.maxZoom;
					mapm2.offsetX = mapm3.offsetX;
					mapm2.dataLevel = mapm3.dataLevel;
					mapm2.active = true;
				}
			}
			MapManager.saveMap(mapm2);
			// offsetX from the last added map decides the outcome: 1 puts the set among the
			// overlays, and any other value makes it the current default map.
			if (mapm2.offsetX != 1) {
				MapManager.currentMap = mapm2;
				MapManager.defaultMapId = mapm2.id;
			} else
				MapManager.overlayMaps.add(mapm2);
			MapManager.loaded = true;
			AFTrack.sensorsRegistered = true;
			mapEntries.add(mapm2);
			return loaded;
		} catch (Exception ea) {
			ea.printStackTrace();
		}
		return ret;
	}

	/**
	 * Fills the dialog from MapManager at the index of id; the description field is empty when the
	 * maps list or its entry is null. OK passes the name field, credit field and index to
	 * EntryEditListener; Cancel goes to ClearSearchClickListener in mode 3.
	 */
	public final void showEditDialog(long id) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_map_entry, null);
		final int index = MapManager.indexOfMap(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Edit");
		builder.setView(view);
		builder.create();
		final EditText nameText = view.findViewById(R.id.name_edit);
		final EditText creditText = view.findViewById(R.id.credit_edit);
		final Spinner spinnerCredit = view.findViewById(R.id.spinner_credit);
		nameText.setText(MapManager.getMapName(index));
		if (MapManager.maps != null && MapManager.maps.get(index)!=null) {
			creditText.setText(((MapInfo) MapManager.maps.get(index)).description);
		} else {
			creditText.setText("");
		}

		// The spinner offers fixed credit lines, and its SpinnerSelectionListener receives the
		// credit field.
		String[] credits = new String[]{"---", "OpenStreetMap contributors", "Google", "Microsoft, NAVTEQ"};
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, credits);
		spinnerCredit.setAdapter(spinnerArrayAdapter);
		AdapterView.OnItemSelectedListener os2 = new SpinnerSelectionListener(this, spinnerArrayAdapter, creditText, NONE);
		spinnerCredit.setOnItemSelectedListener(os2);

		builder.setPositiveButton(R.string.ok, new EntryEditListener(this, nameText, index, creditText, NONE));
		builder.setNegativeButton(R.string.cancel, new ClearSearchClickListener(this, 3));
		builder.show();
	}

	/**
	 * A null ft loads the DocumentFile; otherwise the file's absolute path is loaded. On success
	 * the list is rebuilt with the defaultMapId row checked, and then the current map is cleared
	 * and defaultMapId set to -1. Nothing changes when the add fails.
	 */
	public final void refreshAfterImport(DocumentFile f, File ft) {
		if (ft == null) {
			if (MapManager.addDocumentFile(f) ==  true ) {
				mapEntries.clear();
				mapEntries = MapManager.getSortedMaps(sortMode);
				long currentId = MapManager.defaultMapId;
				int ix = -1;
				adapter.clear();
				for ( MapInfo mapm : mapEntries){
					addEntry(mapm);
					ix++;
					if ( currentId == mapm.id)
						selectedIndex = ix;
				}

				getListView().setSelection(selectedIndex);
				getListView().setItemChecked(selectedIndex, true);
				adapter.notifyDataSetChanged();

				MapManager.currentMap = null;
				MapManager.defaultMapId = -1;
				MapManager.loaded = true;
				AFTrack.sensorsRegistered = true;

			}
		} else {
			if (MapManager.addFile(ft.getAbsolutePath()) == true) {
				mapEntries.clear();
				mapEntries = MapManager.getSortedMaps(sortMode);
				long currentId = MapManager.defaultMapId;
				int ix = -1;
				adapter.clear();
				for ( MapInfo mapm : mapEntries){
					addEntry(mapm);
					ix++;
					if ( currentId == mapm.id)
						selectedIndex = ix;
				}
				getListView().setSelection(selectedIndex);
				getListView().setItemChecked(selectedIndex, true);
				adapter.notifyDataSetChanged();

				MapManager.currentMap = null;
				MapManager.defaultMapId = -1;
				MapManager.loaded = true;
				AFTrack.sensorsRegistered = true;

			}
		}
	}

	/**
	 * Both branches start request 104, which onResume handles. With scoped storage from API level
	 * Q upward, the system document picker opens at the start path, limited to the listed MIME
	 * types. Otherwise DirDialog gets the import extensions, plus AppPaths.s57Extensions when the
	 * plugin package can be loaded.
	 */
	public static void openFilePicker(final OfflineMapListFragment dirFragment) {
		Intent i = null;
		if (AppPaths.scopedStorage == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final String[] acceptedMimeTypes = new String[]{"text/plain", "text/xml",
					"image/tiff", "image/jpeg", "image/png", "image/bmp", "image/x-bmp", "image/x-ms-bmp",
					"application/zip", "application/octet-stream", "application/x-comsol"
			};
			String filepath = FileUtils.getStartPath(AFTrack.getAppContext());
			Uri uri = Uri.fromFile(new File(filepath));

			i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

			i.setType("*/*");   // types are narrowed by EXTRA_MIME_TYPES
			i.putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes);
			i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		} else {
			i = new Intent(dirFragment.getActivity(), DirDialog.class);

			Context packageContext = null;
			try {
				// createPackageContext throws NameNotFoundException when the package is absent;
				// packageContext then stays null and the extra extensions are left out.
				packageContext = AFTrack.getAppContext().createPackageContext("org.example.aftrack.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
			}

			String ex = AppPaths.mapImportExtensions + (packageContext != null ? AppPaths.s57Extensions : "");
			// The extension string is split on single spaces into the picker's format filter.
			String[] extensions = ex.split(" ");
			i.putExtra("FORMAT_FILTER", extensions);
			i.putExtra("START_PATH", FileUtils.getStartPath(AFTrack.getAppContext()));
			i.putExtra("CAN_SELECT_DIR", false);
			i.putExtra("CAN_SELECT_FILE", true);
		}
		dirFragment.startActivityForResult(i, 104);
	}

	/**
	 * Registers up to three files matching filter mode 1 as maps with set id 0. If the list is not
	 * empty, it then clears the current map and sets defaultMapId to -1.
	 */
	public static void importFiles(OfflineMapListFragment fragment, File dir) {
		ArrayList<File> files = new ArrayList<>();
		files.addAll(Arrays.asList(dir.listFiles(new ExtensionFileFilter(1))));
		while (files.size() > 3) {
			files.remove(files.size() - 1);
		}
		if (files.size() != 0) {
			boolean first = true;
			for (final File file : files) {
				String path = file.getPath();
				// .eap data needs the phone state permission
				if (path.toLowerCase().endsWith(".eap") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (androidx.print.a_2.c(fragment.getActivity()) != 0) {
						androidx.print.a_2.w(fragment.getActivity(), new String[] { "android.permission.READ_PHONE_STATE" });
						break;
					}
					// Databases and install data are imported only once, from the folder of the
					// first .eap file.
					if (first) {
						File fileDir  = file.getParentFile();
						NavDataManager.importDatabases( fileDir );
						NavDataManager.importInstallData( fileDir );
					}
					first = false;
				}
				if (!MapManager.containsPath(path)) {
					MapManager.addMap(path, null, 0L);
				}
			}
			MapManager.currentMap = null;
			MapManager.defaultMapId = -1;
			MapManager.loaded = true;
			AFTrack.sensorsRegistered = true;
		}
	}

	/**
	 * Collects files whose lower-cased extension, dot included, is in AppPaths.mapExtensions or
	 * the plugin extensions. It keeps the first three and adds each unknown document. An external
	 * file with a map extension gets its own copy-or-move dialog instead, and the loop moves on.
	 */
	public static void importDocumentDirectory(OfflineMapListFragment fragment, DocumentFile dir) {
		Context packageContext = null;
		try {
			packageContext = AFTrack.getAppContext().createPackageContext("org.example.aftrack.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String ex = AppPaths.mapExtensions + (packageContext != null ? AppPaths.s57Extensions : "");
		final ArrayList<DocumentFile> files = new ArrayList<>();
		String[] extensions = ex.split(" ");
		for (final DocumentFile s : dir.listFiles()) {
			if (s.isFile()) {
				boolean matches = false;
				String sname = s.getName();
				// Names without a dot, or whose only dot is the first character, never match;
				// "Alps.MAP" yields ".map".
				if (sname.lastIndexOf(".") > 0) {
					String ext = sname.toLowerCase().substring(sname.lastIndexOf("."));
					for (String extension : extensions) {
						if (ext.equals(extension)) {
							matches = true;
							break;
						}
					}
				}
				if (matches) {
					files.add(s);
				}
			}
		}
		while (files.size() > 3) {
			files.remove(files.size() - 1);
		}
		for (final DocumentFile file : files) {
			if (!MapManager.containsPath(file.getUri().toString())) {
				if (!FileUtils.isInternalUri(file.getUri()) && MapManager.isMapExtension(file.getName())) {
					String name = file.getName();
					new AlertDialog.Builder(fragment.getActivity()).setTitle(name)
							.setMessage(R.string.move_to_internal)
							.setPositiveButton(R.string.copy, new DocumentImportClickListener(file, name, dir, 1))
							.setNeutralButton(R.string.cancel, new ClearSearchClickListener(fragment, 2))
							.setNegativeButton(R.string.move, new DocumentImportClickListener(file, name, dir, 0))
							.create().show();
					continue;
				}
				try {
					MapManager.addDocumentFile(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Chooses the import form from the matched files: all .map files give a multimap, a surviving
	 * .031 file gives a catalog, and any .000 file gives a tmp.031 set. Otherwise a new set record
	 * is filled by importDocuments or through the copy/move dialog. Returns 1 only when addFile
	 * succeeds for one of the first three forms; the set form returns 0.
	 */
	public final int importFromTree(Uri uri) {
		int ret = 0;

		DocumentFile d = DocumentFile.fromTreeUri(AFTrack.getAppContext(), uri);

		Context packageContext = null;
		try {
			packageContext = AFTrack.getAppContext().createPackageContext("org.example.aftrack.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String ex = AppPaths.mapExtensions + (packageContext != null ? AppPaths.s57Extensions : "");
		final ArrayList<DocumentFile> files = new ArrayList<>();
		String[] extensions = ex.split(" ");
		DocumentFile[] df = d.listFiles();
		int mapCount = 0;
		int set031Index = -1;
		int set000Count = 0;
		// i counts the matched files, so i equal to mapCount means every match is a .map file.
		int i = 0;
		for (final DocumentFile s : df) {
			if (s.isFile()) {
				boolean isgdal = false;
				String sname = s.getName();
				if (sname.lastIndexOf(".") > 0) {
					sname = sname.toLowerCase().substring(sname.lastIndexOf("."));   // strip to ext.
					for (String ext : extensions) {
						if (sname.equals(ext)) {
							isgdal = true;
							break;
						}
					}
				}
				if (isgdal == true) {
					files.add(s);
					if ((s.getName().toLowerCase().endsWith(".map"))) {
						mapCount++;
					}
					if ((s.getName().toLowerCase().endsWith(".031"))) {
						// Holds the index of the last .031 file. The bound check after trimming
						// confirms that the file is still in the list.
						set031Index = i;
					}
					if (s.getName().endsWith(".000")) {
						set000Count++;
					}
					i++;
				}
			}
		}

		//remove others but not catalog
		while (files.size() > 3) {
			DocumentFile header = files.get(files.size() - 1);
			if (!header.getName().endsWith(".031") ) {
				files.remove(files.size() - 1);
			} else
				break;
		}

		if (files.size() != 0) {
			// only .map files: load as multimap
			if (i == mapCount && files.size() > 0) {
				if (MapManager.addFile(uri.toString() + ".multimap") == true) {
					ret = 1;
				}
				return ret;
			}
			else if ((set031Index >= 0) && set031Index < files.size()) {
				// The catalog is addressed as "CATALOG.031" under the tree URI, whatever the
				// matched .031 file is called.
				if (MapManager.addFile(uri.toString() + "/CATALOG.031") == true) {
					ret = 1;
				}
				return ret;
			}
			// from maptype .000
			else if (set000Count > 0) {
				if (MapManager.addFile(uri.toString() + "/tmp.031") == true) {
					ret = 1;
				}
				return ret;
			}
			else {
				if (files.size() > 0) {
					final MapInfo mapm2 = new MapInfo();
					// The set path is the tree's display name plus ".mapset".
					mapm2.path = d.getName() + ".mapset";
					mapm2.title = d.getName();
					mapm2.minZoom = 1;
					mapm2.maxZoom = 1;
					mapm2.offsetX = 0;

					mapm2.timestamp = -1;
					mapm2.east = -90000000;
					mapm2.south = 90000000;
					mapm2.north = -180000000;
					mapm2.west = 180000000;
					DatabaseAccess dba = (DatabaseAccess) MapManager.database.delegate;
					mapm2.id = java.lang.Long.parseLong(dba.insert2(MapInfo.MAPS_URI, android.support.v4.media.session.AppDatabase.mapValues(mapm2)).getLastPathSegment());
					MapManager.maps.add(mapm2);

					if (mapm2.id != -1) {
						DocumentFile file = files.get(0);
						// external map files: ask whether to copy or move them
						if ( FileUtils.isInternalUri(file.getUri()) == false && MapManager.isMapExtension(file.getName()) == true) {
							String name = d.getName();
							new AlertDialog.Builder(getActivity()).setTitle(name)
									.setMessage(R.string.dir_move_to_internal)
									.setPositiveButton(R.string.copy, new DialogClickHandler(this, name, d, files, mapm2, 3))
									.setNeutralButton(R.string.cancel, new ClearSearchClickListener(this, 1))
									.setNegativeButton(R.string.move, new MultiDialogListener(this, d, files, mapm2))
									.create().show();
						} else {
							importDocuments(files, mapm2);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Adds each document to the set mapm2: internal ones by resolved path, external ones by name
	 * together with the DocumentFile. Each successful add widens the set bounds as in
	 * loadMapDirectory, and a failing file is logged and skipped. Afterwards, offsetX decides
	 * whether the set becomes the current map or an overlay, and the set is appended to
	 * mapEntries.
	 */
	public final void importDocuments(List<DocumentFile> files, MapInfo mapm2){
		for (final DocumentFile file : files) {
			try {
				boolean add = false;
				if ( FileUtils.isInternalUri(file.getUri()) == true) {
					String pathName = FileUtils.getInternalPath(AFTrack.getAppContext(), file.getUri());
					add = MapManager.addMap(pathName, null, mapm2.id);
				}  else {
					add = MapManager.addMap( file.getName(), file, mapm2.id);
				}

				if (add) {
					MapInfo mapm3 = MapManager.currentMap;
					// widen the set bounds by the loaded map
					mapm2.east = Math.max(mapm3.east, mapm2.east);
					mapm2.south = Math.min(mapm3.south, mapm2.south);
					mapm2.north = Math.max(mapm3.north, mapm2.north);
					mapm2.west = Math.min(mapm3.west, mapm2.west);
					mapm2.offsetY = mapm2.east - (mapm2.east - mapm2.south) / 2;
					mapm2.tileWidth = mapm2.west + (mapm2.north - mapm2.west) / 2;
					mapm2.description = mapm3.description;
					mapm2.minZoom = mapm3.minZoom;
					mapm2.maxZoom = mapm3.maxZoom;
					mapm2.offsetX = mapm3.offsetX;
					mapm2.dataLevel = mapm3.dataLevel;
					mapm2.active = true;
				}
			} catch (Exception eaf2) {
				eaf2.printStackTrace();
			}
		}
		try {
			// The set is saved once after all files, whether or not any file was added.
			MapManager.saveMap(mapm2);
			if (mapm2.offsetX != 1) {
				MapManager.currentMap = mapm2;
				MapManager.defaultMapId = mapm2.id;
			}else
				MapManager.overlayMaps.add(mapm2);
			MapManager.loaded = true;
			AFTrack.sensorsRegistered = true;
			mapEntries.add(mapm2);
		} catch (Exception eaf2) {
			eaf2.printStackTrace();
		}
	}

	/**
	 * Adds to the adapter only; callers rebuild mapEntries from MapManager separately.
	 */
	public final void addEntry(final MapInfo mapm) {
		adapter.add(mapm);
	}

}
