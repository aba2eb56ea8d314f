/*
 * Shows the stored waypoints in a filterable, sortable list and acts on them: selection, a detail
 * dialog, deletion, navigation, anchor alarm, sharing and GPX export of favourites. Data comes
 * from WaypointManager and is copied into the WptListAdapter by refreshList. Many actions hand a
 * result back to the host by putting a "waypoint" extra into an Intent, calling setResult and
 * finishing the activity. Views are built in onCreateView, the adapter is created in
 * onActivityCreated, and onResume calls refreshList. refreshList returns early while listView is
 * still null, so it does nothing before onActivityCreated has run.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.service.chooser.ChooserTarget;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import app.log.GeoFormat;
import app.log.Log2;
import app.files.FileUtils;
import app.paths.AppPaths;
import app.settings.EditorApplyHelper;
import app.settings.MapPreferencesFragment;
import app.track.DatabaseAccess;
import app.track.ExtendedLocation;
import app.track.GpxWriter;
import app.track.RouteWriter;
import app.track.SmsReceiver;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackPointContract;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.ClickListener;
import app.ui.DialogClickListener2;
import app.ui.MultiDialogListener;
import app.ui.SendPositionDialogListener;
import util.StringUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WaypointListFragment extends ListFragment {
    public LinearLayout listPanel;
    /**
     * Index into the adapter's visible items, or -1 when nothing is selected; refreshList resets
     * it to -1 and then recomputes it from the manager's current waypoint.
     */
    public int selectedPosition = -1;    
    public String filterText = "";
    /**
     * Static, so every instance shares it. The menu handlers use 0 for id order, 1 for name and 2
     * for distance. onCreateView overwrites it from the preference "wptsortid", which defaults to
     * 0.
     */
    public static int sortMode = 1;
    public FragmentActivity activity;
    /**
     * -1 means no current group, and refreshList then shows every waypoint even when
     * currentGroupOnly is set.
     */
    public long currentGroupID = -1;
    public boolean multiSelect = false;
    public ListView listView;
    /**
     * In multi-select mode onListItemClick toggles row ids cast to int here. onResume in single
     * mode stores selectedPosition here instead.
     */
    public final ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    public TextView selectionCounter;
    public LinearLayout buttonBar;
    public View emptyView;
    public WptListAdapter adapter;
    public ImageView multiButton;
    public SearchView searchView;
    public EditText etSearch;
	
	/**
	 * Asks for confirmation only. The Yes button hands this fragment, the index and code 7 to
	 * DialogClickListener2; No just closes the dialog.
	 */
	public final void deleteItem(final int index) {
		new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_menu_delete)
			.setTitle(R.string.delete_dialog)
			.setPositiveButton(R.string.yes, new DialogClickListener2(this, index, 7))
			.setNegativeButton(R.string.no, null)
			.show();
	}	
	
    /**
     * The item at index must be read before visibleItems.remove(index), because after the removal
     * that index points at the next waypoint. No notifyDataSetChanged happens here, so the list
     * view redraws only when something else notifies the adapter.
     */
    public final void deleteWaypointAt(final int index) {
    	WaypointManager.deleteWaypoint(adapter.getItem(index).rowId);
    	Waypoint tmp = adapter.getItem(index);
		adapter.visibleItems.remove(index);
		waypoints.remove(tmp);
	}     

	public final void showWaypointDialog(int pos, final Waypoint wpt) {
		if (wpt == null) return;
		// Bearing and distance are measured from the map settings' position to the waypoint.
		double angle = TrackManager.bearingBetween(AFTrack.getMapSettings(), wpt.toRoutePoint());
		// The raw distance is divided by 1000 before it is formatted with distanceFormat, so 2500
		// becomes 2.5.
		double distance = TrackManager.distanceBetween(AFTrack.getMapSettings(), wpt.toRoutePoint())/1000d;
		final String name = wpt.description;
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		LinearLayout ln = (LinearLayout) inflater.inflate(R.layout.dialog_show_waypoint, null);
		ln.setMinimumWidth(300);
		TextView nvn = (TextView)ln.findViewById(R.id.nvname);
		nvn.setText(wpt.name);
		TrackPoint refPoint = wpt.toRoutePoint();
        // formatLocation returns the latitude string in slot 0 and the longitude string in slot 1,
        // in the user's chosen location format.
        int location_format = GPSPrefs.getLocFormat(getActivity().getApplicationContext());
		ExtendedLocation loc = GeoFormat.emptyValue;  
	    loc.setFromRecord(refPoint);
		String[] ret = GeoFormat.formatLocation(loc, location_format);
		String lat = ret[0], lon = ret[1];
		// The text is HTML, using <br/> tags for line breaks, because Html.fromHtml renders it
		// below and LinkMovementMethod makes any links in it clickable.
		String message =  
				getResources().getText(R.string.dialog_track_edit_desc)+ ":<br/>\n" + name + "<br/><br/>\n" 
				+ lat + "<br/>\n"  
				+ lon + "<br/>\n" 
                + getResources().getText(R.string.wpt_dialog_alt)+ ": " + GeoFormat.formatAltitudeWithUnit(wpt.altitude, GPSPrefs.getAltMeasure(AFTrack.getAppContext())) + "<br/>\n"
                + getResources().getText(R.string.wpt_dialog_dist)+ ": "+ GeoFormat.formatDistanceWithUnit(distance, distanceFormat)+"<br/>\n"
		        + getResources().getText(R.string.wpt_dialog_bearing)+": " +  GeoFormat.formatBearingDegrees(angle)+"<br/>\n"
		        + GeoFormat.formatDate(wpt.recordedAt) + " "+ GeoFormat.formatTime(wpt.recordedAt);
		
		ScrollView sv = (ScrollView)ln.findViewById(R.id.scrollView1);
		TextView tv = new TextView(getActivity());	
		tv.setText(Html.fromHtml(message));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		sv.setPadding(14, 2, 10, 12);
		sv.addView(tv);
		dialog.setContentView(ln);
		
		// edit button is hidden when no list position is known
		if(pos == -1) {
			ImageView editPos = (ImageView)ln.findViewById(R.id.edit);
			editPos.setVisibility(View.GONE);
		}
		else  {
			ImageView editPos = (ImageView)ln.findViewById(R.id.edit);
			editPos.setOnClickListener(new ActionClickListener6(this, dialog,pos, wpt, 5));
		}
		
		ImageView cancel_btn = (ImageView)ln.findViewById(R.id.cancel);
		cancel_btn.setOnClickListener(new ClickListener(9, this, dialog));
		ImageView fav_btn = (ImageView)ln.findViewById(R.id.favorite);
		fav_btn.setOnClickListener(new ActionClickListener5(this, wpt, fav_btn, 3));
		// A rowId of -1 hides the favourite toggle; its start icon reflects whether
		// WaypointManager already lists this waypoint's id.
		fav_btn.setVisibility(wpt.rowId == -1?View.GONE:View.VISIBLE);
		if(WaypointManager.isInWaypointIds(wpt)) 
			fav_btn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_fav_on));
		else
			fav_btn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_fav_off));
		ImageView remove_btn = (ImageView)ln.findViewById(R.id.delete);
		// Delete, goto, bearing and move all share WaypointDialogClickListener and differ only by
		// the action codes 0 to 3.
		remove_btn.setOnClickListener(new WaypointDialogClickListener(this, dialog, pos, 0));
		ImageView wpt_btn = (ImageView)ln.findViewById(R.id.wptgoto);
		wpt_btn.setOnClickListener(new WaypointDialogClickListener(this, dialog, pos, 1));
		ImageView wpt_btn2 = (ImageView)ln.findViewById(R.id.wptbearing);
		wpt_btn2.setOnClickListener(new WaypointDialogClickListener(this, dialog, pos, 2));
		ImageView wpt_btn3 = (ImageView)ln.findViewById(R.id.wptmove);
		wpt_btn3.setOnClickListener(new WaypointDialogClickListener(this, dialog, pos, 3));

		dialog.show();
	}

	/**
	 * Selects the waypoint, sets navigation mode 3 both in memory and in saved settings, and
	 * returns "show". The result goes to the parent activity when this activity is embedded in
	 * one, otherwise to its own activity; only the own activity is finished.
	 */
	public final void showWaypoint(int position){
    	WaypointManager.selectWaypointById(adapter.getItem(position).rowId);
		selectedPosition = position;		
        WaypointManager.setNavigationMode(3);
        FileUtils.saveWaypointMode(AFTrack.getAppContext(), 3);
		Intent result = new Intent();
		result.putExtra("waypoint", "show");
		Activity pa;
		if(getActivity() == null || getActivity().getParent() == null) pa = getActivity();
		else pa = getActivity().getParent();
		pa.setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}
	
	/**
	 * Unlike showWaypoint, this leaves the navigation mode alone and always sets the result on its
	 * own activity.
	 */
	public final void gotoWaypoint(int position){
		selectedPosition = position;
		WaypointManager.selectWaypointById(adapter.getItem(position).rowId);
		Intent result = new Intent();
		result.putExtra("waypoint", "goto");
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}

	public ArrayList<Waypoint> waypoints;

	/**
	 * Rebuilds the adapter from a freshly sorted copy of the manager's waypoints. It keeps only
	 * the current group's waypoints when that filter is active, and recomputes selectedPosition as
	 * the index among the rows actually added.
	 */
	public final void refreshList(){
		if(listView == null) return;
		int positionCounter = 0;
		Waypoint wp = WaypointManager.currentWaypoint;
		long currentId = (wp == null?-1:wp.rowId);
		selectedPosition = -1;
		waypoints = WaypointManager.getSortedWaypoints(sortMode);
		currentGroupID = WaypointManager.getCurrentGroupId();
		// Clearing and refilling both lists inside one lock on the adapter keeps other code that
		// locks the adapter from seeing a half-built list.
		synchronized(adapter){
			adapter.clear();
			for(Waypoint wpt:waypoints){
				// A waypoint belongs to a group when its timestamp equals the group id. With
				// currentGroupOnly true and currentGroupID 5, only waypoints whose timestamp is 5
				// are shown; with currentGroupID -1 all are shown.
				if(!currentGroupOnly || currentGroupID == -1 || wpt.timestamp == currentGroupID){
					adapter.allItems.add(wpt); 
					adapter.visibleItems.add(wpt);
					// positionCounter only advances for added rows, so the selected index matches
					// the visible row even after filtering.
					if(currentId == wpt.rowId) selectedPosition = positionCounter;
					positionCounter++;
				}
			}
		}
		if(selectedPosition != -1){
			// Any exception from restoring the selection is swallowed, so a failure there leaves
			// the list unselected but still refreshed.
			try {
				getListView().setSelection(selectedPosition);
				getListView().setItemChecked(selectedPosition, true);
			} catch(Exception e){
			}				
		}
		adapter.notifyDataSetChanged();
	}	
	
	/**
	 * Keeps the search text and view for later use and runs the adapter's Filter. Android filters
	 * run asynchronously, so the visible rows change after this returns.
	 */
	public final void applyFilter(SearchView sv, String fltr){
		filterText = fltr;
		searchView = sv;
		adapter.getFilter().filter(filterText);
		adapter.notifyDataSetChanged();
		
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeps the host activity in a field; it is cast to AFTrack for the anchor alarm and used
		// to load the share chooser title.
		activity = getActivity();
	}
	
	public boolean currentGroupOnly;
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loads the group-only flag and current group before the list exists, so the first
		// refreshList already applies them.
		currentGroupOnly = FileUtils.loadCurrentGroupOnly(AFTrack.getAppContext());
		currentGroupID = WaypointManager.getCurrentGroupId();
    	View v = inflater.inflate(R.layout.list_waypoints, container, false);
    	buttonBar = (LinearLayout)v.findViewById(R.id.wpt_but);
    	listPanel = (LinearLayout)v.findViewById(R.id.listPanel);
    	Waypoint wp = WaypointManager.currentWaypoint;
    	// This is an index in the manager's list, not in the adapter. refreshList later replaces
    	// it with the position among the visible rows.
    	selectedPosition = WaypointManager.indexOfWaypoint(wp==null?-1:wp.rowId);
		// read in the sort mode
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
		sortMode = sharedPrefs.getInt("wptsortid", 0);
		emptyView = v.findViewById(R.id.empty);
		
		// The clear, add and multi buttons share ContextButtonListener and differ only by codes 0,
		// 1 and 2; the multi button is wired in onActivityCreated.
		ImageView clear = (ImageView)v.findViewById(R.id.clear);
		clear.setOnClickListener(new ContextButtonListener(this, 0));		
		
        ImageView add = (ImageView)v.findViewById(androidx.appcompat.R.id.add);
        add.setOnClickListener(new ContextButtonListener(this, 1));
        // The add button opens a context menu (code 0), whose R.id.getwptfrom_* items are handled
        // in onContextItemSelected.
        add.setOnCreateContextMenuListener(new WaypointContextMenuListener(this,0));
        
        RelativeLayout row = (RelativeLayout)v.findViewById(R.id.search_wpt);
        // The search row starts hidden; typing in etSearch is handled by SearchTextWatcher with
        // code 1.
        row.setVisibility(View.GONE);
        etSearch = (EditText)v.findViewById(R.id.search_wpttext);
        etSearch.addTextChangedListener(new SearchTextWatcher(this, 1));
        // Cached once per view creation and used by showWaypointDialog when formatting distances.
        distanceFormat = GPSPrefs.getDistFormat(getActivity());
		multiButton = (ImageView)v.findViewById(R.id.multi);
		
		return v;
	}		
		
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}
	
    public int distanceFormat;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts over an empty list; refreshList fills it later, at the latest from
		// onResume.
		waypoints = new ArrayList<Waypoint>();
		adapter = new WptListAdapter(this, getActivity(), waypoints);
		setListAdapter(adapter);
		listView = getListView();
		if(emptyView != null) listView.setEmptyView(emptyView);
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(false);
	    // Multi-select shows listPanel and hides the button bar; single mode does the reverse.
	    if (multiSelect){
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listPanel.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.GONE);
    	}
        else{
        	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listPanel.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
        }
		// List rows use code 1 for their context menu, while the add button uses code 0.
		listView.setOnCreateContextMenuListener(new WaypointContextMenuListener(this,1));
	    if (multiSelect){
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listPanel.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.GONE);
    	}
        else{
        	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listPanel.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
        }
		multiButton.setOnClickListener(new ContextButtonListener(this, 2));
	}	
	
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// The numeric cases read info.position, an index into the adapter's visible rows. The R.id
		// cases do not use info.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
			case 1: // delete
				deleteItem(info.position);
				return true;
			case 2: // edit
			{
	            int position = info.position;
	            // The waypoint is looked up again by rowId, so the edit dialog works on the
	            // manager's own object and does nothing if it has been removed.
	            Waypoint wpt = WaypointManager.findWaypointById(adapter.getItem(position).rowId);
	    		if(wpt != null) FileUtils.createWaypointDialog(getActivity(), position, wpt).show();
				return true;
			}
			case 3:
            	showWaypoint(info.position);
				return true;
			case 4:
            	gotoWaypoint(info.position);
				return true;
			case 5: // details dialog
			{
				int p_= info.position;
				showWaypointDialog(p_, WaypointManager.findWaypointById(adapter.getItem(p_).rowId));
				return true;
			}
			case 8: // new waypoint by bearing and distance from this one
			{
				int posi = info.position;
				// The source waypoint is fetched from the manager through its index. The OK button
				// passes the bearing and distance fields, both preset to "0", and this waypoint to
				// MultiDialogListener with code 3.
				Waypoint up = WaypointManager.getWaypointAt(WaypointManager.indexOfWaypoint(adapter.getItem(posi).rowId));
				LayoutInflater mbearingFactory = LayoutInflater.from(getActivity());
				View mbearingview = mbearingFactory.inflate(R.layout.dialog_wpt_bearing, null);
				AlertDialog.Builder mbearingBuilder = new AlertDialog.Builder(getActivity());
				mbearingBuilder.setTitle("Edit");
				mbearingBuilder.setView(mbearingview);
				mbearingBuilder.create();
				final TextView ptxt= (EditText) mbearingview.findViewById(R.id.bearing_edit);
				final TextView ltxt = (EditText) mbearingview.findViewById(R.id.dist_edit);
				ptxt.setText("0");
				ltxt.setText("0");				
				mbearingBuilder.setPositiveButton(R.string.ok,  new MultiDialogListener(this, ptxt, ltxt, up, 3));
				mbearingBuilder.setNegativeButton(R.string.cancel, new ClearListClickListener(this, 1));
				mbearingBuilder.show();
				return true;
			}
            case 9: // pick a waypoint on the map by bearing
            {
	              // Case 9 selects the waypoint, sets map zoom 3 and returns "getfromwptbearing"
	              // with the waypoint's rowId as "id", so the map can place a new point relative
	              // to it.
	              WaypointManager.selectWaypointById(adapter.getItem(info.position).rowId);
	              AFTrack.setMapZoom(3);
				  Intent resultWpt = new Intent();
				  resultWpt.putExtra("waypoint", "getfromwptbearing");
				  resultWpt.putExtra("id", adapter.getItem(info.position).rowId);
				Activity p;
				if(getActivity() == null || getActivity().getParent() == null) p = getActivity();
				else p = getActivity().getParent();
				p.setResult(Activity.RESULT_OK, resultWpt);
				getActivity().finish();
				return true;
            }
            case 10: // anchor alarm at this waypoint
            {
            	int p = info.position;
				// The anchor alarm is only set while tracking runs. Otherwise the SMS help is
				// shown, or a toast when the device has no default SMS app.
				if (AFTrack.runTrack){
					int index = WaypointManager.indexOfWaypoint(adapter.getItem(p).rowId);
					WaypointManager.setCurrentWaypointByIndex(index);
					ExtendedLocation loc = new ExtendedLocation("");
					// With an empty list or an unknown id the anchor location comes from a new,
					// empty TrackPoint.
					TrackPoint tp = WaypointManager.waypoints.size() == 0 || index == -1?new TrackPoint():WaypointManager.waypoints.get(index).toRoutePoint();
					loc.setFromRecord((TrackPoint)tp);
					AFTrack tA = (AFTrack)activity;
					AFTrack.setAnchor(true, true, loc);
					AFTrack.setAnchorWaypoint(WaypointManager.getWaypointAt(index));
					Intent resultA = new Intent();
					resultA.putExtra("waypoint", "anchoralarm");
					Activity pa;
					if(getActivity() == null || getActivity().getParent() == null) pa = getActivity();
					else pa = getActivity().getParent();
					pa.setResult(Activity.RESULT_OK, resultA);
					getActivity().finish();
				}
				else {
			        if(Telephony.Sms.getDefaultSmsPackage(getActivity()) != null){
						SmsReceiver.showSmsHelp(getActivity(), null);
			        }
			        else{
			        // user has no sms app set, show message
			        	Toast.makeText(getActivity(), R.string.sms_not_available, Toast.LENGTH_LONG).show();
			        }
				}
				return true;
            }
            case 11: // center the map on this waypoint
            {
				int pos = info.position;
            	WaypointManager.selectWaypointById(adapter.getItem(pos).rowId);
				selectedPosition = pos;
				// Case 11 moves the last known location onto the waypoint. It saves latitude and
				// longitude as strings under "lastlatd" and "lastlond" through two separate
				// editors, then returns "newcenter".
				AFTrack.getLastLocation().setLatitude(WaypointManager.currentWaypoint.latitude);
				AFTrack.getLastLocation().setLongitude(WaypointManager.currentWaypoint.longitude);
				SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences((AFTrack.getAppContext()));
				// store last known position
				double lastLat = AFTrack.getLastLocation().latitude;
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putString("lastlatd", ""+ lastLat);
				EditorApplyHelper.applyOrCommit(prefsEditor);
				double lastLon = AFTrack.getLastLocation().longitude;
				SharedPreferences.Editor prefsEditor2 =  PreferenceManager.getDefaultSharedPreferences((AFTrack.getAppContext())).edit();
				prefsEditor2.putString("lastlond", ""+ lastLon);
				EditorApplyHelper.applyOrCommit(prefsEditor2);
				Intent resultN = new Intent();
				resultN.putExtra("waypoint", "newcenter");
				Activity p_o;
				if(getActivity() == null || getActivity().getParent() == null) p_o = getActivity();
				else p_o = getActivity().getParent();
				p_o.setResult(Activity.RESULT_OK, resultN);
				getActivity().finish();
				break;
            }
            case 12: // move the points of type 6 into a newly created track
            {            		
        		 // Case 12 creates a new track and moves into it every track point whose track_id
        		 // equals this waypoint's rowId and whose type_id is 6, setting their type_id to
        		 // 0. visibleTracks then maps the waypoint id to the new track, and the row's
        		 // width is set to 0.
        		 int position1 = info.position;
        		 long wpid = adapter.getItem(position1).rowId;
        		 long trackId = TrackManager.createTrack();
        		 android.support.v4.media.session.AppDatabase db = TrackManager.database;
        		 ContentValues values = new ContentValues();
        		 values.put("track_id", Long.valueOf(trackId));
        		 values.put("type_id", Integer.valueOf(0));
        		 ((DatabaseAccess) db.delegate).update2(TrackPointContract.trackPointsUri, values, "track_id=" + wpid + " AND type_id=6");
        		 TrackManager.setCurrentTrackIndex(TrackManager.currentIndex);            		 
        		 TrackManager.visibleTracks.put(wpid, trackId);
        		 adapter.getItem(position1).width = 0;
        		 adapter.notifyDataSetChanged();
        		 return true;
            }
            case 13: // send position
            {
            	int posi = info.position;
            	WaypointManager.selectWaypointById(adapter.getItem(posi).rowId);
            	final Waypoint w = WaypointManager.currentWaypoint;
            	// The builder holds "geo:lat,lon?q=loc:lat,lon (name, " and StringUtils.concat
            	// adds the description and ")". For example, 52.5, 13.4, "A" and "B" give
            	// "geo:52.5,13.4?q=loc:52.5,13.4 (A, B)".
            	String s = StringUtils.concat(new StringBuilder("geo:").append(WaypointManager.currentWaypoint.latitude).append(",")
            			.append(WaypointManager.currentWaypoint.longitude).append("?q=loc:").append(WaypointManager.currentWaypoint.latitude).append(",")
            			.append(WaypointManager.currentWaypoint.longitude).append(" (").append(WaypointManager.currentWaypoint.name).append(", "),
            			WaypointManager.currentWaypoint.description, ")");
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));

    			List<ResolveInfo> info2 = getActivity().getPackageManager().queryIntentActivities(intent, 0);
    			List<Intent> intentList = new ArrayList<Intent>();
    			List<ComponentName> names = new ArrayList<ComponentName>();
    			// Each app that can view the geo URI gets an explicit intent, which is kept only
    			// if it still resolves; these become the chooser's extra entries.
    			for (ResolveInfo ri : info2) {
    				String packageName = ri.activityInfo.packageName;
    				String name = ri.activityInfo.name;
    				names.add((new ComponentName(packageName, name)));
    				Intent i = new Intent();
    				i.setAction(Intent.ACTION_VIEW);
    				Uri uri = Uri.parse(s);
    				i.setData(uri);
    				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    				i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
    				i.setPackage(ri.activityInfo.packageName);
    				if (i.resolveActivity(getActivity().getPackageManager()) != null){
    					intentList.add(i); 
    				}

    			} // list contains all app intents that can handle this location VIEW

    			// The main share is plain text built by SmsReceiver.buildWaypointText, with the
    			// waypoint name as subject.
    			String messageText = SmsReceiver.buildWaypointText(w);    		
    			Intent intent2 = new Intent(Intent.ACTION_SEND);
    			intent2.setType("text/plain");
    			intent2.putExtra(Intent.EXTRA_SUBJECT, w.name);
    			intent2.putExtra(Intent.EXTRA_TEXT, messageText);
    			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			List<ResolveInfo> info3 = getActivity().getPackageManager().queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
    			ArrayList<Parcelable> intentList2 = new ArrayList<Parcelable>();
    			for (ResolveInfo ri : info3) {
    				String packageName = ri.activityInfo.packageName;
    				String name = ri.activityInfo.name;
    				names.add((new ComponentName(packageName, name)));
    				Intent i = new Intent();
    				i.setAction(Intent.ACTION_SEND);
    				i.setType("text/plain");
    				i.putExtra(Intent.EXTRA_SUBJECT, w.name);
    				i.putExtra(Intent.EXTRA_TEXT, messageText);
    				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
    				i.setPackage(ri.activityInfo.packageName);
    				// Direct-share targets are built only on Android N and later, with an icon
    				// only when the app reports one.
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    					intentList2.add(new ChooserTarget(ri.loadLabel(getActivity().getPackageManager()), ri.getIconResource() != 0
    							? Icon.createWithResource(packageName, ri.getIconResource()) : null, 1.0f, new ComponentName(packageName, name), i.getExtras()));
    				}
    			} // list contains all app intents that can handle this text SEND

    			Intent chooser = Intent.createChooser(intent2, activity.getString(R.string.menu_sendposition));
    			// The chooser lists the SEND handlers and, as initial intents, the map apps that
    			// can open the geo URI.
    			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    				chooser.putExtra(Intent.EXTRA_CHOOSER_TARGETS, intentList2.toArray(new Parcelable[]{}));
    			}
    			startActivity(chooser);
				break;
            }
			case R.id.getwptfrom_bearing:
			{
				LayoutInflater factory = LayoutInflater.from(getActivity());
				View view = factory.inflate(R.layout.dialog_wpt_bearing, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Edit");
				builder.setView(view);
				builder.create();

				// The OK button passes both fields, preset to "0", to SendPositionDialogListener
				// with code 3; Cancel uses ClearListClickListener with code 0.
				final EditText bearing = (EditText)view.findViewById(R.id.bearing_edit);
				final EditText distance = (EditText)view.findViewById(R.id.dist_edit);
				bearing.setText("0");
				distance.setText("0");           
				builder.setPositiveButton(R.string.ok, new SendPositionDialogListener(this, bearing, distance, 3));
				builder.setNegativeButton(R.string.cancel, new ClearListClickListener(this, 0));
				builder.show();
				adapter.notifyDataSetChanged();
				return true;
			}
            case R.id.getwptfrom_map:
            {
				// Resets the navigation mode and sets map zoom 1 before returning "getfrommap", so
				// the map opens ready to pick a point.
				WaypointManager.resetNavigationMode();
				AFTrack.setMapZoom(1);
				Intent resultMap = new Intent();
				resultMap.putExtra("waypoint", "getfrommap");
				getActivity().setResult(Activity.RESULT_OK, resultMap);
				getActivity().finish();
				return true;
            }
			case R.id.getwptfrom_pos:
				// refreshList is needed so the new waypoint from the current position shows up in
				// the list.
				WaypointManager.addCurrentLocationWaypoint();
				refreshList();
				adapter.notifyDataSetChanged();
				return true;		
			default:
				return false;
		}
		return false;	
	}
	
	@Override
	public final void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
	}
	
	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Each sort choice is persisted through FileUtils.saveSortMode and applied at once by
        // refreshList.
        case R.id.menu_sortbyname_id:
    		sortMode = 1;
    		FileUtils.saveSortMode(AFTrack.getAppContext(), sortMode);
    		refreshList();
            return true;
		case R.id.menu_sortbyid_id:
    		sortMode = 0;
    		FileUtils.saveSortMode(AFTrack.getAppContext(), sortMode);
    		refreshList();
			return true;
		case R.id.menu_sortbydist_id:
    		sortMode = 2;
    		FileUtils.saveSortMode(AFTrack.getAppContext(), sortMode); 
    		refreshList();
            return true;
		case 111:
			// Item 111 toggles the group-only view and always saves the all-waypoints flag as its
			// opposite. The group id is re-read only when the filter is switched on.
			if (item.isChecked()) {
				FileUtils.saveCurrentGroupOnly(AFTrack.getAppContext(), false);
				FileUtils.saveAllWaypoints(AFTrack.getAppContext(), true);
				currentGroupOnly = false;
			}
			else {
				FileUtils.saveCurrentGroupOnly(AFTrack.getAppContext(), true);
				FileUtils.saveAllWaypoints(AFTrack.getAppContext(), false);
				currentGroupOnly =  true;
				currentGroupID = WaypointManager.getCurrentGroupId();
			}
				item.setChecked(currentGroupOnly);
        		 refreshList();
				return true;		
				
		case 112:
		{
			//  export favorites to gpx
			Waypoint currentWaypoint = WaypointManager.currentWaypoint;			
            // Item 112 writes favourites.gpx. Under scoped storage, a writable plain path is used
            // when the export folder's URI string works as a File. Otherwise the folder is opened
            // as a DocumentFile: if it is not writable, a dialog offers the settings and the
            // export stops. If it is writable, any old favourites.gpx is deleted, a new one is
            // created, and its content URI becomes fileName. Without scoped storage the file goes
            // into AppPaths.dataDir.
            RouteWriter writer = new GpxWriter();

            String fileName;
            if(AppPaths.scopedStorage){
            	Uri exportFolder = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
            	File f = new File(exportFolder.toString());
            	if(f.canWrite())
            		fileName = StringUtils.concat(f.getAbsolutePath(), "/favourites.gpx");
            	else {
            		DocumentFile pickedDir = FileUtils.getDocumentFile(AFTrack.getAppContext(), exportFolder);

            		Objects.toString(pickedDir.getUri());
            		pickedDir.canRead();
            		pickedDir.canWrite();
            		if(!pickedDir.canWrite()){
            			AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
            					.setIcon(R.drawable.icon)
            					.setTitle(R.string.app_name)
            					.setMessage((getString(R.string.no_export_directory)))
            					.setPositiveButton(R.string.ok, new SettingsLauncher(4, this))
            					.setNegativeButton(R.string.cancel, null);
            			AlertDialog dias = b.create();
            			dias.show();
            			return super.onOptionsItemSelected(item);
            		}
            		DocumentFile document = pickedDir.findFile("favourites.gpx");
            		if(document != null){
            			Objects.toString(document.getUri());
            			document.canRead();
            			document.canWrite();
            			document.delete();
            		}
            		document =  DocumentFile.fromTreeUri(AFTrack.getAppContext(), exportFolder).createFile("", "favourites.gpx");
            		Objects.toString(document.getUri());
            		document.canRead();
            		document.canWrite();
            		fileName = document.getUri().toString();
            	}
            }
            else
            	fileName = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "favourites.gpx");
            
            OutputStream output;
			try {
	            // A content: URI is opened through the ContentResolver; a plain path first needs
	            // its parent folder, and the export stops quietly if that cannot be created.
	            if(fileName.startsWith("content:")){
	                output = AFTrack.getAppContext().getContentResolver().openOutputStream(Uri.parse(fileName));
	            }
	            else{
	            	File f = new File(fileName);
	            	String dir = f.getParent();
	                File parentDir = new File(dir);
	                if(!parentDir.exists() && !parentDir.mkdirs()){
	    				return super.onOptionsItemSelected(item);               	
	                }
	                output = new FileOutputStream(new File(fileName));
	            }
			} catch(FileNotFoundException e){
            	// A missing file is only logged; the export stops and the item falls through to
            	// the default handling.
            	Log2.logError("AFTrack-Lite", "Exception gpx export", e);
            	return super.onOptionsItemSelected(item);
            }

            // The writer must see begin, header, waypoints, endSection and close in this order.
            // WaypointManager.exportWaypoints is called with -2L and fills the body.
            writer.begin(null, 0, output);
            writer.writeHeader();
            WaypointManager.exportWaypoints(-2L, writer);
            writer.endSection();
            writer.close();

			// Every path of the export, successful or not, returns the superclass result instead
			// of true.
			return super.onOptionsItemSelected(item);
		}
		}
        return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		// In multi-select a click toggles the row id in selectedPositions and shows the count as
		// selected/total, such as 3/12.
		if(multiSelect ) {
			if (!selectedPositions.contains((int)id)) {
				selectedPositions.add((int)id);
			}
			else {
				// Boxing to Integer calls remove(Object), which removes the id value; remove(int)
				// would remove by list index.
				selectedPositions.remove(new Integer((int)id));
			}

			if(selectionCounter != null)
			selectionCounter.setText(selectedPositions.size()+"/"+getListView().getCount());
		}
        else {
        	// In single mode a click resets AFTrack.mapState to 0, checks the row and makes its
        	// waypoint the manager's current one.
        	AFTrack.mapState = 0;
        	selectedPosition = position;
    		listView.setItemChecked(selectedPosition, true);
    		WaypointManager.selectWaypointById(adapter.getItem(selectedPosition).rowId);	 
        }
		adapter.notifyDataSetChanged();
		

	}

	
	@Override
	public final void onPause() {
		super.onPause();
	}




	@Override
	public final void onResume() {
		super.onResume();
		if(multiSelect){
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		      // Choice mode is set twice; the last call leaves it at CHOICE_MODE_MULTIPLE.
		      getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    }
		else{
	        // Single mode restores the selection and seeds selectedPositions with it. refreshList
	        // then rebuilds the rows and recomputes selectedPosition from the current waypoint.
	        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);        
			if(selectedPosition != -1) {
				getListView().setSelection(selectedPosition);
				selectedPositions.clear();
				selectedPositions.add(new Integer((int)selectedPosition));
				getListView().setItemChecked(selectedPosition, true);
			}
			
    	}
		refreshList();
	}	

}
