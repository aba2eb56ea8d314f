/*
 * Sets up a search overlay: it inflates a panel with a search field, a spinner for the search type
 * and a list of address results, and attaches their listeners. The results list and its RowAdapter
 * are shared with NoteSearchTask, which clears and refills the list through the geocoder field and
 * then notifies the adapter. The spinner's starting choice comes from the "searchmode" preference.
 * The panel is added to the given container once and is later hidden through setVisibility. The
 * drawing and release hooks have no effect of their own; onDraw only defers to the base class.
 */
package app.map5;

import android.location.Address;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import app.track.DatabaseAccess;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.Locale;

public final class SearchPanel extends OverlayBase
{
	public final MapFragmentBase mapFragment;
	
	public final View panel;
	public final EditText searchField;
	
	public final ArrayList<Address> results;
	public final RowAdapter adapter;

	public int searchMode = 0;
	public final DatabaseAccess geocoder;
	
	
	public SearchPanel(Activity activity, MapFragmentBase mapFragment, ViewGroup container) 
	{
		super(activity);
		// Entries offered by the search-type spinner; the preference read below holds an index
		// into this array.
		String[] searchTypes = { "Google online", "OSM online" };

		this.mapFragment = mapFragment;
		new Paint();

		// Geocoder for the device's default locale; NoteSearchTask calls geocodeSearch on it.
		geocoder = new DatabaseAccess(Locale.getDefault());
		
		String mapfname = AFTrack.currentTrackName;
				
		/* Inflate button panel for this overlay */
		LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		panel = (View)li.inflate(R.layout.add_search_buttons, null);
		// The panel stays hidden until it has been added to the container with its layout rules.
		panel.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		/* Button panel buttons */
		ImageView closeButton = panel.findViewById(R.id.closesearch);
		closeButton.setOnClickListener(new ClickHandler(this, 2));

		searchField = panel.findViewById(R.id.editSearch);

		searchField.setOnFocusChangeListener(new VisibilityFocusListener(1, this, this.mapFragment));
		searchField.setOnEditorActionListener(new SearchEditorActionListener(this, mapFragment, 2));

		/* Creates a new adapter for choice of search type */
		Spinner spinner = panel.findViewById(R.id.searchType);

		SpinnerRowAdapter typeAdapter = new SpinnerRowAdapter(this, mapFragment.getActivity(), searchTypes);
		spinner.setAdapter(typeAdapter);
		spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, mapFragment, 2));
		// Restores the last chosen search type, defaulting to index 0, the first entry, when no
		// preference is stored.
		spinner.setSelection(PreferenceManager.getDefaultSharedPreferences(mapFragment.getActivity()).getInt("searchmode", 0));
		
		// NoteSearchTask refills this same list instance, so the adapter created below keeps
		// showing current results.
		results = new ArrayList<Address>();

		ListView lv = panel.findViewById(R.id.adrlist);

		/* sets the new ListAdapter */
		adapter = new RowAdapter(this, activity, results);
		lv.setAdapter(adapter);

		container.addView(panel, params);
		panel.setVisibility(View.VISIBLE);
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Hides the panel whatever visibility is requested.
		panel.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
	}

	@Override
	public void setMode(int mode) 
	{
	}

	@Override
	public final void drawOverlay(Canvas canvas, View osmMapView) 
	{
	}

	@Override
	public final void release() 
	{
	}
}
