/*
 * Fragment that shows the recorded tracks in a ListView backed by the shared TrackManager.tracks
 * list and turns list and context-menu actions into work on those tracks. onViewCreated builds the
 * list, buttons and restored selection, and context-menu ids dispatch to delete, edit, show,
 * profile, export, photo geotagging and tag clearing. Show and profile record the chosen track in
 * TrackManager and preferences, set a result on the host activity and finish it, so the caller
 * acts on that result. Export builds a format list and a preselected format, then hands the user's
 * choice to ExportAction.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.settings.MapPreferencesFragment;
import app.track.DatabaseAccess;
import app.track.MessageHandler;
import app.track.PhotoGeotagger;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackPointContract;
import app.track.TrackStatistics;
import app.ui.ClickListener;
import app.ui.DialogClickListener2;
import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import util.TileMath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists the recorded tracks and offers showing, profiling, editing,
 * deleting and exporting them.
 */
public class TrackListFragment extends Fragment
{
	public final String tag = "TrackListFragment";

	/**
	 * Holds the time format setting, read in onViewCreated.
	 */
	public int mapStyle;
	/**
	 * List position of the selected track, kept as a long; -1 means none, but onViewCreated loads
	 * it with a default of 0.
	 */
	public long selectedId = -1;
	/**
	 * Position stored by context entry 5 and reused by export entries 6 to 10.
	 */
	public int selectedPosition = 0;
	public final ArrayList<Integer> trackItems = new ArrayList<Integer>();

	public TrackListAdapter adapter;
	public ListView trackList;
	public LinearLayout topPanel;
	public LinearLayout listPanel;
	/**
	 * Read only in onViewCreated, so it must be set before the view is created to take effect.
	 */
	public boolean multiSelect = false;
	public TextView title;
	
	public static final int initialState = 0;
	/**
	 * Distance format setting, read in onViewCreated.
	 */
	public int displayMode;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
      return inflater.inflate(R.layout.list_tracks, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
  	topPanel = (LinearLayout) view.findViewById(R.id.listTop);
  	listPanel = (LinearLayout) view.findViewById(R.id.listPanel);
		int mode = GPSPrefs.getDistFormat(getActivity());
		displayMode = mode;


  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
  	// With nothing stored this yields 0, so the first row is selected rather than none.
  	selectedId = prefs.getLong("lasttrackselection", 0);

  	mapStyle = GPSPrefs.getTimeFormat(getActivity());  // reuse time style settings

  	trackList = (ListView) view.findViewById(android.R.id.list);
  	trackList.setEmptyView(view.findViewById(R.id.empty));
  	// Multiple choice shows the list panel and hides the top panel; single choice does the
  	// opposite and also resets TrackManager's pending fill state.
  	if(multiSelect)
  	{
  			trackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listPanel.setVisibility(View.VISIBLE);
        topPanel.setVisibility(View.GONE);
  	}
  	else
  	{
        trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listPanel.setVisibility(View.GONE);
        topPanel.setVisibility(View.VISIBLE);
        TrackManager.pendingFill = null;
        TrackManager.firstFill = true;
    }
  	/*
  	 * Create the adapter on the loaded tracks, or on an empty list
  	 * while no tracks are loaded.
  	 */
  	if(TrackManager.tracks == null)
  	{
  		adapter = new TrackListAdapter(this,getActivity(), R.layout.list_row_2_track,new ArrayList<TrackStatistics>());
  	}
  	else
  	{
  		adapter = new TrackListAdapter(this,getActivity(), R.layout.list_row_2_track, TrackManager.tracks);
  	}

    trackList.setAdapter(adapter);
  	trackList.setSmoothScrollbarEnabled(true);
  	trackList.setTextFilterEnabled(true);
    trackList.setItemsCanFocus(false);

    ImageView buttonClear = (ImageView) view.findViewById(R.id.clear);
  	// One listener class handles both clear and add, told apart by 0 and 1.
  	buttonClear.setOnClickListener(new DataClearClickListener(this,0));
  	ImageView buttonAdd = (ImageView) view.findViewById(androidx.appcompat.R.id.add);
  	buttonAdd.setOnClickListener(new DataClearClickListener(this,1));
  	ImageView buttonMulti = (ImageView) view.findViewById(R.id.multi);
  	buttonMulti.setOnClickListener(new ClickListener(8,this,view));
  	// While a track is being recorded, the add, clear and multi-select buttons are disabled.
  	if(AFTrack.runTrack)
  	{
  		buttonAdd.setEnabled(false);
  		buttonClear.setEnabled(false);
  		buttonMulti.setEnabled(false);
  	}

  	trackList.setOnItemClickListener(new ItemClickListener2(7,this));
  	trackList.setOnCreateContextMenuListener(new ContextMenuHandler(this,3));
  	if(selectedId != -1)
  	{
  		// selectedId is a list position, so it is cast to int for both selection and check.
  		trackList.setSelection((int) selectedId);
  		trackList.setItemChecked((int) selectedId, true);
  	}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	  super.onActivityCreated(savedInstanceState);
		// The root view must be focusable and focused for the BackKeyListener to receive key
		// events.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();

		getView().setOnKeyListener(new BackKeyListener(this,3));
	}

	/**
	 * Scans the DATA column of all external images and returns the first path containing "camera/"
	 * in any case; if none matches, the last path scanned is returned, and null when the query
	 * throws or yields no cursor or no rows.
	 */
	public static String findCameraPath(Activity context)
	{
		String[] projection = { android.provider.MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null); 
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			return null;
		}
		if(cursor == null)
				return null;
		String p = null;
		try
		{
			int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) 
			{
				p = cursor.getString(column_index);

				if(p.toLowerCase().contains("camera/"))
				{	
						break;
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closed in finally, so the cursor is released even after a failed column lookup.
			cursor.close();
		}
		return p;
	}

  @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) 
		{
		case android.R.id.home:
			long trackIndex = selectedId;
			final Intent newintent = new Intent();
			// The result goes to the parent activity when there is one, while the fragment's own
			// activity is finished; "new" and the selected id are passed back.
			final Activity activity = getActivity() == null || getActivity().getParent() == null ? getActivity() : getActivity().getParent();

			newintent.putExtra("track", "new");
			newintent.putExtra("id",trackIndex);

			activity.setResult(Activity.RESULT_OK, newintent);
			getActivity().finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 1 to 4, 13 and 14 act on the long-pressed row; 5 stores that row, and 6 to 10 export
		// the position last stored by 5, or 0 before that.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  switch (item.getItemId())
	  {
	  case 1:
	      confirmDelete(info.position);
	      return true;
	      
	  case 2:
	      showEditDialog(info.position);
	      return true;

	  case 3:
			showTrack(info.position);
	    return true;
	    
	  case 4:
			showProfile(info.position);
			return true;

	  case 5:
			selectedPosition = info.position;
			// Index 0 falls through to the default format 0 in exportTrack.
			exportTrack(selectedPosition,0);
			return true;

	  case 6:
			exportTrack(selectedPosition,6);
			return true;

	  case 7:
			exportTrack(selectedPosition,7);
			return true;

	  case 8:
			exportTrack(selectedPosition,8);
			return true;

	  case 9:
			exportTrack(selectedPosition,9);
			return true;

	  case 10:
			exportTrack(selectedPosition,10);
			return true;


	  case 13:
			{
				int position = info.position;
				if(TrackManager.trackAt(position).pointCount == 0)
				{
					Toast toast = Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG);
					toast.show();
					return true;
				}
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Without a picturepath setting, the folder comes from the path findCameraPath
				// returns, cut after its last slash: "/x/DCIM/Camera/a.jpg" gives
				// "/x/DCIM/Camera/"; with no path found nothing happens.
				String dir = sharedPref.getString("picturepath",null);
				if(dir == null)
				{
					String camera = findCameraPath(getActivity());
					if(camera==null)
							return true;
					dir = camera.substring(0,camera.lastIndexOf("/")+1);
				}
				sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String offsString = sharedPref.getString("pictime_offset", "0");
				// Offset parsed from the pictime_offset text; a non-numeric value leaves it at 0.
				int offs = 0;
				try {
					offs = Integer.parseInt(offsString);
				}
				catch(NumberFormatException e)
				{
				}

				sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				boolean add_gps = sharedPref.getBoolean("pic_add_gps", false);

				TrackManager track = AFTrack.alarmSettings;
				TrackStatistics stats = TrackManager.trackAt(position);
				int size = stats.points.size();
				CopyOnWriteArrayList points = stats.points;
				// Load the track points when they are not in memory yet
				if(size == 0)
				{
					// Points are loaded from the database only when the in-memory list is empty.
					points.clear();
					TrackManager.database.loadTrackPoints(stats, 0, false);
				}
				// If the track still has no points after loading, no geotagging starts.
				if(points.size() != 0)
				{
					// Photos are matched against the span from the first point's time to the last
					// point's time.
					long startTime = ((TrackPoint) points.get(0)).time;
					long endTime = ((TrackPoint) points.get(points.size() - 1)).time;
					long startMillis = stats.startMillis;
					long hashStage = stats.hashStage;
					File picDir = new File(dir);
					MessageHandler handler = new MessageHandler(1);
					// The geotagger is run with start() on the points list and reports through a
					// MessageHandler built with mode 1.
					new PhotoGeotagger(track, offs, picDir, startTime, endTime, points, startMillis, hashStage, add_gps, handler).start();
				}
				return true;
			}

	  case 14: // Convert to trace
	  		{
					int position = info.position;
					if(TrackManager.trackAt(position).pointCount == 0)
					{
						Toast toast = Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG);
						toast.show();
						return true;
					}
					android.support.v4.media.session.AppDatabase db = TrackManager.database;
					// startMillis serves as the track's key in the database.
					long trackIndex = TrackManager.trackAt(position).startMillis;
					// Extension rows of kind 4 for this track are deleted only if the track exists
					// in the database; the in-memory tags on every point are cleared either way.
					if(db.getTrack(trackIndex)!=null)
					{
            ((DatabaseAccess) db.delegate).delete2(TrackPointContract.trackPointExtUri, "track_id=" + trackIndex + " AND trkext_id=4");
					}

					for(TrackPoint p: (CopyOnWriteArrayList<TrackPoint>) TrackManager.trackAt(position).points)
					{
						Set tags = p.tags;
						if(tags != null)
								tags.clear();
						p.tags = null;
					}

					// Marks the track data as changed through TrackManager.needsRefresh.
					TrackManager.needsRefresh = true;
	  		}
	      return true;
	  }
	  return false;
	}


  /**
   * Deletion happens only in DialogClickListener2 mode 6 when Yes is pressed; No just closes the
   * dialog.
   */
  public final void confirmDelete(final int position)
  {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_menu_delete)
		.setTitle(R.string.delete_dialog);
			
		builder.setPositiveButton(R.string.yes,
				new DialogClickListener2(this,position, 6)
		);
		builder.setNegativeButton(R.string.no, null).show();
	}


  public final void showEditDialog(int position)
  {					
		LayoutInflater factory = LayoutInflater.from(getActivity());
      
		final View textEntryView = factory.inflate(R.layout.dialog_track_entry, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Edit");
		builder.setView(textEntryView);
		builder.create();
		EditText name = (EditText) textEntryView.findViewById(R.id.name_edit);
		EditText desc = (EditText) textEntryView.findViewById(R.id.desc_edit);
		// The description field shows the track's trackId, or "None" when the list is null or
		// empty or the position is -1.
		name.setText(TrackManager.trackNameAt(position));
		if(TrackManager.tracks != null && TrackManager.tracks.size()>0&&position!=-1)
				desc.setText(((TrackStatistics) TrackManager.tracks.get(position)).trackId);
		else
				desc.setText("None");
		// OK passes the fields to EntryEditListener mode 1; Cancel goes to ClearListDialogListener
		// mode 1.
		builder.setPositiveButton(R.string.ok,
				new EntryEditListener(this,name, position, desc, 1)
				);
		builder.setNegativeButton(R.string.cancel, 
				new ClearListDialogListener(this,1)
				);
		builder.show();

	}

  public final void showTrack(int position)
  {
		TrackStatistics track;
		
		// Selection and current track index are set before the empty check, so an empty track
		// stays selected while the screen stays open.
		selectedId = position;
		TrackManager.setCurrentTrackIndex(selectedId);
		
		track = TrackManager.trackAt(position);
		if(track.pointCount == 0)
		{
			Toast toast = Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			final Intent newintent = new Intent();
			if(selectedId != -1)
			{
				TrackManager.setCurrentTrackIndex(selectedId);
				FileUtils.setCurrentTrack(getActivity(),(int)selectedId);
				// Result mode 6 with extra "show" tells the caller to display the track;
				// showProfile uses 9 and "profile" instead.
				FileUtils.setResultMode(getActivity(),6);
				newintent.putExtra("track", "show");
			}
			getActivity().setResult(Activity.RESULT_OK, newintent);
			getActivity().finish();
		}
	}

  public final void showProfile(int position)
  {
		TrackStatistics track;
		
		// Unlike showTrack, the TrackManager current index changes only when the track has points.
		selectedId = position;
		
		track = TrackManager.trackAt(position);
		if(track.pointCount == 0)
		{
			Toast toast = Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			final Intent newintent = new Intent();
			if(selectedId != -1)
			{
				TrackManager.setCurrentTrackIndex(selectedId);
				FileUtils.setCurrentTrack(getActivity(),(int)selectedId);
				FileUtils.setResultMode(getActivity(),9);
				newintent.putExtra("track", "profile");
			}
			getActivity().setResult(Activity.RESULT_OK, newintent);
			getActivity().finish();
		}
	}
	
	public final void exportTrack(int position, int index)
  {
		if(TrackManager.trackAt(position).pointCount == 0)
		{
			Toast toast = Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext()).toString();

			// Format preselected in the export dialog for the chosen menu entry
			int format;
			if(index == 6)
			{
				TrackManager.trackNameAt(position);
				format = 0;
			}
			else if(index == 7)
			{
				TrackManager.trackNameAt(position);
				format = 1;
			}
			else if(index == 8)
			{
				TrackManager.trackNameAt(position);
				format = 4;
			}
			else if(index == 9)
			{
				TrackManager.trackNameAt(position);
				format = 3;
			}
			else if(index == 10)
			{
				TrackManager.trackNameAt(position);
				format = 5;
			}
			else if(index == 11)
			{
				TrackManager.trackNameAt(position);
				format = 6;
			}
			else
			{
				TrackManager.trackNameAt(position);
				format = 0;
			}

			String track_name = TrackManager.trackNameAt(position);
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size and
			// remove would throw.
			ArrayList<String> formats = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.format_to)));
                     
			TrackStatistics item = (TrackStatistics) adapter.getItem(position);
			boolean show_route = true;
			// A track whose trackHash differs from hashSource loses the fifth format entry and the
			// route option; for example, six formats become five.
			if(!item.trackHash.equalsIgnoreCase(item.hashSource))
			{
				formats.remove(4);
				show_route = false;
			}

			String text = (String) getResources().getText(R.string.save_file);
			// ExportAction receives show_route and the position so it can run the chosen export.
			TileMath.createExportDialog(getActivity(), text, true, false, track_name, formats, new ExportAction(this,show_route, position), format).show();
		}
	}
}
