/*
 * Lists the waypoint groups held by WaypointManager and lets the user edit, delete, export,
 * convert and bulk-update them. onCreateView inflates the layout and loads the last chosen group
 * id from the "lastwptgrp" preference. onActivityCreated builds the adapter over
 * WaypointManager.groups and attaches the click listeners, and onPause writes the selection back
 * only if it changed. A long press builds a context menu whose item ids onContextItemSelected maps
 * to actions; the "update group" submenu header records the row in contextPosition, which the
 * visibility, icon and distance items then read. importTrack and importRoute copy a group's
 * waypoints from the database into a new area or route and save its statistics.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import android.support.v4.media.CallbackHandler;
import android.support.v4.media.session.AppDatabase;

import app.elevation.MapAttributeParser;
import app.log.BitmapCache;
import app.paths.AppPaths;
import app.settings.EditorApplyHelper;
import app.track.AreaManager;
import app.track.FileLoaderThread;
import app.track.RouteManager;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import app.track.WayGroup;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.DialogClickListener2;
import util.TileMath;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointGroupFragment extends ListFragment {

  public static final int TYPE = 0;
  private static final int DEFAULT_INDEX = 0;
	
	/**
	 * Rebuilt by refreshList and onActivityCreated; onCreateContextMenu reads the pressed group
	 * from it.
	 */
	public MultiTypeListAdapter adapter;
	/**
	 * Row index set by menu ids 10 and 4 and read later by ids 11, 12, 13, 5 and 6, so the submenu
	 * items act on the row whose menu was opened.
	 */
	public int contextPosition;
	public View emptyView;
	/**
	 * -1 means no row to highlight; onCreateView overwrites it with the stored preference, which
	 * defaults to 0.
	 */
	public long selectedId = -1L;
	/**
	 * Value loaded in onCreateView; onPause compares against it to skip an unneeded preference
	 * write.
	 */
	public long savedId = -1L;

  /**
   * Create waypoint group fragment
   */
  public WaypointGroupFragment() {
  }

  /**
   * Create new area with all waypoints from the selected group and import it
   * @param entry position in group list
   */
  public static void importTrack(int entry) {
    // The area gets the group's name. Everything below runs only if creating it left
    // AreaManager.currentSelection non-null.
    AreaManager.createArea(2, WaypointManager.getGroupNameAt(entry));
    long parentId = WaypointManager.getGroupIdAt(entry);
    if (AreaManager.currentSelection != null) {
      // Each point is stamped with the current wall-clock time as it is read, so the recorder's
      // statistics come from insertion times, not from times stored with the waypoints.
      TrackRecorder recorder = new TrackRecorder(System.currentTimeMillis());
      // Get all waypoints of the group from the database and add them to the area
			Cursor cursor = AreaManager.database.queryGroupWaypoints(parentId);
			// If the cursor is null the loop is skipped and the area is still saved with
			// pointCount 0.
			int count = 0;
			if (cursor != null){
				try {
					while (cursor.moveToNext()){
            TrackPoint point = AppDatabase.waypointFromCursor(cursor).toRoutePoint();
						recorder.addLocation(System.currentTimeMillis(), point);
						AreaManager.currentSelection.task.addPoint(point);
						count++;
					}
				} finally {
					// Closing in finally releases the cursor even if converting a row throws.
					cursor.close();
				}
		  }
      AreaManager.currentSelection.task.pointCount = count;
      // Set statistics
      AreaManager.currentSelection.task.timer = recorder.getStats();
      AreaManager.currentSelection.task.segmentCount = MapAttributeParser.computeOffset(recorder, recorder.getStats().getElapsedSeconds(), 2,
          recorder.getStats().getElapsedSeconds());
			// The stored index lies halfway between reset2() and the timer value; for example
			// reset2() 100 and timer 300 give 100 + 200/2 = 200.
			AreaManager.currentSelection.task.lastIndex = recorder.getStats().reset2() + (recorder.getStats().getTimerValue() - recorder.getStats().reset2())/2;
			AreaManager.currentSelection.task.finished = recorder.getStats().crossesDateline;
      // The track row is updated first, then its point list is replaced with the points added
      // above.
      AreaManager.database.updateTrack(AreaManager.currentSelection.task);
      AreaManager.database.replaceTrackPoints(AreaManager.currentSelection.task);
      // Reset the busy flag
      AreaManager.busy = false;
		}
  }

  /**
   * Create new route with all waypoints from the selected group and import it
   * @param entry position in group list
   */
  public static void importRoute(int entry){
    // Mirrors importTrack but fills RouteManager.currentRoute and writes to the route database;
    // unlike importTrack it leaves no busy flag to reset.
    RouteManager.createRoute(WaypointManager.getGroupNameAt(entry));
    long parentId = WaypointManager.getGroupIdAt(entry);
    if (RouteManager.currentRoute != null) {
      TrackRecorder recorder = new TrackRecorder(System.currentTimeMillis());
      // Get all waypoints of the group from the database and add them to the route
			Cursor cursor = RouteManager.routeDb.queryGroupWaypoints(parentId);
			int count = 0;
			if (cursor != null){
				try {
					while (cursor.moveToNext()){
            TrackPoint point = AppDatabase.waypointFromCursor(cursor).toRoutePoint();
						recorder.addLocation(System.currentTimeMillis(), point);
						RouteManager.currentRoute.task.addPoint(point);
						count++;
					}
				} finally {
					cursor.close();
				}
		  }
      RouteManager.currentRoute.task.pointCount = count;
      // Set statistics
      RouteManager.currentRoute.task.timer = recorder.getStats();
      RouteManager.currentRoute.task.segmentCount = MapAttributeParser.computeOffset(recorder, recorder.getStats().getElapsedSeconds(), 2,
          recorder.getStats().getElapsedSeconds());
      RouteManager.currentRoute.task.lastIndex = recorder.getStats().reset2() + (recorder.getStats().getTimerValue() - recorder.getStats().reset2())/2;
      RouteManager.currentRoute.task.finished = recorder.getStats().crossesDateline;
      RouteManager.routeDb.updateTrack(RouteManager.currentRoute.task);
      RouteManager.routeDb.replaceTrackPoints(RouteManager.currentRoute.task);
		}
  }

  /**
   * Ask the user for confirmation before deleting the group
   * @param entry position in group list
   */
  public final void confirmDelete(final int entry) {
    // Nothing is deleted here: pressing yes hands the row to DialogClickListener2 with code 8, and
    // no just closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(android.R.drawable.ic_menu_delete)
        .setTitle(R.string.delete_dialog)
        .setPositiveButton(R.string.yes, new DialogClickListener2(this, entry, 8))
        .setNegativeButton(R.string.no, null)
        .show();
  }

	// Display dialog to edit the selection
	public final void showEditDialog (final int entry){
	  LayoutInflater factory = LayoutInflater.from(getActivity());
		final View view = factory.inflate(R.layout.dialog_group_entry, null);
		final FragmentActivity activity = getActivity();
		// Create and show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.edit);
		builder.setView(view);
		builder.create();
		// Label
		EditText nameEdit = (EditText) view.findViewById(R.id.name_edit);
		nameEdit.setText(WaypointManager.getGroupNameAt(entry));
		// Distance
		EditText distEdit = view.findViewById(R.id.dist_edit);
		// With no groups, or entry -1 for a new group, the field starts at "50.0" instead of the
		// group's size.
		distEdit.setText(WaypointManager.groups.size() > 0 && entry != -1 ? String.valueOf(((WayGroup) WaypointManager.groups.get(entry)).size) : "50.0");
		// Icon chooser
		final Gallery galeOne = view.findViewById(R.id.gallery1);
    String checked = AFTrack.currentIcon;
		BitmapCache worker = WaypointManager.worker;
		GalleryAdapter adapter = new GalleryAdapter(worker);
    galeOne.setAdapter(adapter);
		// Both the highlighted and the scrolled-to gallery position are the icon cache index of
		// the icon directory joined with the group's icon path.
		adapter.selectedPosition = worker.indexOfKey(AppPaths.iconDir + (WaypointManager.groups.size() > 0 && entry != -1 ? (WayGroup) WaypointManager.groups.get(entry) : null).iconPath);
    galeOne.setSelection(worker.indexOfKey(AppPaths.iconDir + (WaypointManager.groups.size() > 0 && entry != -1 ? (WayGroup) WaypointManager.groups.get(entry) : null).iconPath));
		galeOne.setOnItemClickListener(new ItemClickListener(this, adapter, 1));
		// Visibility
		Spinner spinner_vis = (Spinner)view.findViewById(R.id.group_visibility);
		ArrayAdapter<CharSequence> adapterVis = ArrayAdapter.createFromResource(
			getActivity(), R.array.entry_visibility, android.R.layout.simple_spinner_item);
		adapterVis.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_vis.setAdapter(adapterVis);
		// The visibility spinner starts at the group's sortOrder, or at position 1 when there is
		// no group to edit.
		spinner_vis.setSelection(WaypointManager.groups.size() > 0 && entry != -1 ? ((WayGroup) WaypointManager.groups.get(entry)).sortOrder : 1);
		// 	Button for entry and category and distance update
		builder.setPositiveButton(R.string.ok,
				new WaypointEditDialogListener(this, nameEdit, entry, distEdit, spinner_vis, galeOne, adapter));
		builder.setNegativeButton(R.string.cancel, new ClearDataListener (this, DEFAULT_INDEX));
		builder.show();
	}

  /**
   * Add a group and autoselect it, and populate MultiTypeListAdapter
   */
  public final void refreshList() {
    // Add group and select it
    WaypointManager.addGroup();
    // addGroup is expected to leave the new group's index in currentGroupIndex, which becomes the
    // selected and checked row below.
    selectedId = WaypointManager.currentGroupIndex;
    WaypointManager.selectGroup(selectedId);
    // Set MultiTypeListAdapter
    adapter = new MultiTypeListAdapter(this, getActivity(), R.layout.list_row_2,
        WaypointManager.groups == null ? new ArrayList<>() : WaypointManager.groups, 2);
    setListAdapter(adapter);
    getListView().setSelection((int) selectedId);
    getListView().setItemChecked((int) selectedId, true);
  }

  /**
   * Show the save file dialog for the group
   * @param entry position in group list
   * @param format kind of export, 6 preselects the second format
   */
  public final void exportGroup(int entry, int format) {
    int selection;
    // Only format 6 preselects the second entry in the dialog; 5 and every other value preselect
    // the first.
    if (format == 6){
      selection = 1;
      boolean debug = AppPaths.debug;
      WaypointManager.getGroupNameAt(entry);
    }
    else if (format == 5){
      selection = 0;
      boolean debug = AppPaths.debug;
      WaypointManager.getGroupNameAt(entry);
    }
    else{
      selection = 0;
      boolean debug = AppPaths.debug;
      WaypointManager.getGroupNameAt(entry);
    }
    // The group is marked selected in WaypointManager before the dialog opens.
    WaypointManager.selectGroup(entry);
    String track_name = WaypointManager.getGroupNameAt(entry);
    // The resource array is copied into an ArrayList because Arrays.asList is fixed-size. Index 4
    // is removed before index 3 so the second removal still hits the original fourth entry:
    // [a,b,c,d,e,f] becomes [a,b,c,d,f], then [a,b,c,f].
    ArrayList<String> exportList = new ArrayList<>(Arrays.asList(this.getResources().getStringArray(R.array.format_to)));
    exportList.remove(4);
    exportList.remove(3);
    String title = (String) getResources().getText(R.string.save_file);
    // DialogCallback with code 4 receives the user's choice from the export dialog.
    TileMath.createExportDialog(getActivity(), title, false, false, track_name, exportList, new DialogCallback(4, this), selection).show();
  }

  /**
   * Add different UI elements
   */
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getListView();
    getListView().setTextFilterEnabled(true);
    getListView().setItemsCanFocus(false);
    // Single choice mode lets setItemChecked highlight exactly one row.
    getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    getListView();
    // emptyView comes from onCreateView, so the placeholder is shown only if that layout supplied
    // one.
    if (emptyView != null){
      getListView().setEmptyView(emptyView);
    }
    adapter = new MultiTypeListAdapter(this, getActivity(), R.layout.list_row_2_wptgrp,
        WaypointManager.groups == null? new ArrayList<>() : WaypointManager.groups, 2);
    setListAdapter(adapter);
    // Set listener
    getListView().setOnItemClickListener(new ItemClickListener2(9, this));
    getListView().setOnItemLongClickListener(new LongClickListener(this));
    // Restores the highlight for the row loaded from preferences, or set by refreshList.
    if (selectedId != -1){
      getListView().setSelection((int) selectedId);
      getListView().setItemChecked((int) selectedId, true);
    }
  }

  /**
   * Handle activity results and load the selected file(s) in a separate thread
   * @param requestCode request to identify
   * @param resultCode result state
   * @param data intent
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    // Request 104 with result -1 (RESULT_OK) is a file pick. Any other request or a cancelled pick
    // is ignored.
    if (requestCode == 104){
      // Load in another thread
      if (resultCode == -1){
        OrientationLockProgressDialog pd = new OrientationLockProgressDialog(getActivity());
        pd.setMessage(getResources().getText(R.string.waiting_while_loading));
        pd.setIndeterminate(true);
        // The non-cancelable dialog blocks input until the handler, given the dialog and code 5,
        // reacts to the loader thread finishing.
        pd.setCancelable(false);
        pd.show();
        final CallbackHandler handler = new CallbackHandler(this, pd, 5);
        FileLoaderThread thread = new FileLoaderThread(this, data, handler, 4);
        thread.start();
      }
    }
  }

  /**
   * Handle context menu selection
   * @param item context menu item
   */
	@Override
  public final boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
    // Copies the group's size into the distance of every waypoint whose timestamp equals the group
    // id. The guard needs at least one loaded waypoint and a row recorded by the submenu header.
    case 13: // UPDATEDISTANCE
    	int 	i = contextPosition;
    	if (WaypointManager.waypoints.size() > 0 && i != -1) {
    	  double groupDistance = ((WayGroup) WaypointManager.groups.get(i)).size;
        long groupId = ((WayGroup) WaypointManager.groups.get(i)).groupId;
    	  if (WaypointManager.waypoints.size() > 0) {
  			  // Iterating a CopyOnWriteArrayList walks a snapshot, so changes made by
  			  // updateWaypoint during the loop do not disturb it.
  			  for (Waypoint w : (CopyOnWriteArrayList<Waypoint>) WaypointManager.waypoints) {
  				  if (w.timestamp == groupId) {
  				    w.distance = groupDistance;
  					  WaypointManager.updateWaypoint(w);
  				  }
  			  }
        }
    	  // The current waypoint is updated separately so it shows the new value too.
    	  if (WaypointManager.currentWaypoint != null && WaypointManager.currentWaypoint.timestamp
    	  == groupId) {
    		  WaypointManager.currentWaypoint.distance = groupDistance;
    	  }
    	}
      // Returning false leaves the menu event to any further handlers, as the other update cases
      // do.
      return(false);
    case 12: // UPDATEICON
      int	j = contextPosition;
      if (WaypointManager.waypoints.size() > 0 && j != -1) {
    	  // The group's iconPath is written into each member waypoint's label.
    	  String iconName = ((WayGroup) WaypointManager.groups.get(j)).iconPath;
        long groupIdlong = ((WayGroup) WaypointManager.groups.get(j)).groupId;
    	  if (WaypointManager.waypoints.size() > 0) {
          synchronized (WaypointManager.waypoints) {
            for (Waypoint w : (CopyOnWriteArrayList<Waypoint>) WaypointManager.waypoints) {
              if (w.timestamp == groupIdlong) {
                w.label = iconName;
                WaypointManager.updateWaypoint(w);
              }
            }
          }
  	    }
    	  if (WaypointManager.currentWaypoint != null && WaypointManager.currentWaypoint.timestamp
    	  == groupIdlong) {
    		  WaypointManager.currentWaypoint.label = iconName;
    	  }
      }
      return(false);
    case 11: // UPDATEVISIBILITY
      int	i2 = contextPosition;
      if (WaypointManager.waypoints.size() > 0 && i2 != -1) {
        // sortOrder 0 hides the group's waypoints and any other value shows them; for example 2
        // sets group 2 and visible true.
        int groupVisibility = ((WayGroup) WaypointManager.groups.get(i2)).sortOrder;
        long groupIdlong = ((WayGroup) WaypointManager.groups.get(i2)).groupId;
        if (WaypointManager.waypoints.size() > 0) {
          for (Waypoint w : (CopyOnWriteArrayList<Waypoint>) WaypointManager.waypoints) {
            if (w.timestamp == groupIdlong) {
              w.group = groupVisibility;
              w.visible = groupVisibility != 0;
              WaypointManager.updateWaypoint(w);
            }
          }
        }
        if (WaypointManager.currentWaypoint != null && WaypointManager.currentWaypoint.timestamp
          == groupIdlong) {
          WaypointManager.currentWaypoint.group = groupVisibility;
          WaypointManager.currentWaypoint.visible = groupVisibility != 0;
        }
      }
      return(false);
    case 10: // UPDATEGROUP
      // The submenu header points the following update items at the long-pressed group.
      contextPosition = info.position;
      return(false);
    case 9: // MAKEAREA
      // Areas and routes are built straight from the pressed row's position, not from
      // contextPosition.
      importTrack(info.position);
      return(false);
    case 8: // MAKEROUTE
      importRoute(info.position);
      return(false);
    // Ids 5 and 6 export the row recorded earlier in contextPosition with the matching format.
    case 5:
      exportGroup(contextPosition, 5);
      return(true);
    case 6:
      exportGroup(contextPosition, 6);
      return(true);
    case 4: // EXPORT
      // Recording the row first lets later format choices reuse it.
      contextPosition = (int) info.position;
      exportGroup(contextPosition, 0);
      return(true);
    case 3:
      // Choosing the already-selected row changes nothing. Choosing another records it and
      // finishes the host activity, and the resulting onPause then saves it because it now differs
      // from savedId.
      if (selectedId == info.position) {
        return(true);
      }
      selectedId = info.position;
      getActivity().finish();
      return(true);
    case 2: // EDIT
      showEditDialog(info.position);
      return(true);
    case 1: // DELETE
      confirmDelete(info.position);
      return(true);
    }
    return(false);
  }

  /**
   * Initialize is called upon creating a fragment
   * @param state bundle
   */
  @Override
  public final void onCreate(Bundle state){
    super.onCreate(state);
  }

  /**
   * Create the context menu upon long click on listed item
   * @param menu context menu to be filled
   * @param view listed item
   * @param menuInfo context menu info
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    int i = 0;
    // A long press on a list row gets the full menu, while an ImageView gets only the three
    // group-update items after the menu is cleared.
    if (view instanceof ListView) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      menu.setHeaderTitle(((WayGroup) adapter.getItem(info.position)).name);
      menu.add(i, 2, i, R.string.menu_edit);
      menu.add(i, 4, i, R.string.menu_export);
      // Create sub menu
      Menu moreMenu = menu.addSubMenu(Menu.NONE, 10, Menu.NONE, R.string.menu_updategroup);
      moreMenu.add(Menu.NONE, 11, Menu.NONE, R.string.menu_updategroup_visibility);
		  moreMenu.add(Menu.NONE, 12, Menu.NONE, R.string.menu_updategroup_icon);
		  moreMenu.add(Menu.NONE, 13, Menu.NONE, R.string.menu_updategroup_distance);
      menu.add(i, 8, i, R.string.menu_makeroute);
      menu.add(i, 9, i, R.string.menu_makearea);
      menu.add(i, 1, i, R.string.menu_delete);
    }
    if (view instanceof ImageView){
    	menu.clear();
      menu.setHeaderTitle(R.string.menu_updategroup);
      menu.add(i, 11, i, R.string.menu_updategroup_visibility);
      menu.add(i, 12, i, R.string.menu_updategroup_icon);
      menu.add(i, 13, i, R.string.menu_updategroup_distance);
    }
  }

  /**
   * Initialize the ListFragment
   * @param inflater interface to create a layout
   * @param container current container of layout
   * @param state bundle
   * @return the inflated view
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state){
    View v = inflater.inflate(R.layout.list_wptgroups, container, false);
    // When nothing was stored yet, this falls back to 0, so the first group is preselected.
    selectedId = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getLong("lastwptgrp", 0);
    savedId = selectedId;
    ImageView clearImage = (ImageView) v.findViewById(R.id.clear);
    // One listener class serves the clear, add and import buttons, told apart by modes 0, 1 and 2.
    clearImage.setOnClickListener(new FileChooserClickListener(this, 0));
    ImageView plusImage = (ImageView) v.findViewById(androidx.appcompat.R.id.add);
    plusImage.setOnClickListener(new FileChooserClickListener(this, 1));
    ImageView importImage = (ImageView) v.findViewById(R.id.imports);
    importImage.setOnClickListener(new FileChooserClickListener(this, 2));
    emptyView = v.findViewById(R.id.empty);
    return(v);
  }

  /**
   * Perform any final cleanup before a fragment is destroyed
   */
  @Override
  public final void onDestroy(){
    super.onDestroy();
  }

  /**
   * Select and store the current group if it changed
   */
  @Override
  public final void onPause() {
    // The selection is saved only when it differs from the value read at view creation, which
    // avoids a preference write on every pause.
    if (selectedId != savedId) {
      WaypointManager.selectGroup(selectedId);
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
      SharedPreferences.Editor spe = sp.edit();
      spe.putLong("lastwptgrp", selectedId);
	  EditorApplyHelper.applyOrCommit(spe);
  	}
    super.onPause();
  }
}
