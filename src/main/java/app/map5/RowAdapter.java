/*
 * One adapter serves two lists, chosen by the constructor. Mode 0 shows RouteTrack items for a
 * RouteOverlay, and mode 1 shows geocoder Address results for a SearchPanel. getView reuses
 * convertView when given, sets the row text, shades the selected row grey and the others white,
 * and attaches click and long-click listeners that receive this adapter and the row position. In
 * route mode it also recolors each track's line paint by selection, so building rows changes how
 * routes are painted.
 */
package app.map5;

import android.app.Activity;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.List;

import app.ui2.PositionDialogClickListener;

public final class RowAdapter extends ArrayAdapter
{
	public final OverlayBase owner;
	/**
	 * Starts at 0 for routes, so the first row is highlighted, and at -1 for search results, which
	 * matches no row.
	 */
	public int selected;
	public final int mode;
	/**
	 * The same list passed to super, kept for direct access by callers.
	 */
	public final List items;

	public RowAdapter(RouteOverlay owner, Activity activity, ArrayList<RouteTrack> items)
	{
		super(activity, R.layout.list_row_rte_icon2, items);
		this.mode  = 0;
		this.owner = owner;
		selected = 0;
		this.items = items;
	}

	public RowAdapter(SearchPanel searchPanel, Activity activity, ArrayList<Address> items)
	{
		super(activity, R.layout.list_row_wpt_icon2, items);
		this.mode  = 1;
		this.owner = searchPanel;
		selected = -1;
		this.items = items;
	}

	public final void setSelected(int val)
	{
		// Both branches assign the same value; mode makes no difference here.
		switch( mode )
		{
		case 0:
			selected = val;
		break;

		default:
			selected = val;

		}
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent)
	{
		switch( mode )
		{


		case 0:
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView  = inflater.inflate(R.layout.list_row_rte_icon2, null);
			}

			RouteTrack item = (RouteTrack)getItem(pos);
			if( item != null )
			{
				TextView view = (TextView)convertView.findViewById(R.id.textoben);
				if( view != null )
				{
					view.setText(item.label);
					// The selected track gets 0xffff0077 and the rest 0xffff7700; only rows whose
					// views are built get recolored, so a track keeps its last color until its row
					// is drawn again.
					if ( selected == pos )
					{
						view.setBackgroundColor(0xFFCCCCCC);
						item.color = 0xffff0077;
						item.linePaint.setColor(item.color);
					}
					else
					{
						view.setBackgroundColor(0xFFFFFFFF);
						item.color = 0xffff7700;
						item.linePaint.setColor(item.color);
					}
					// The two AddWaypointClickListener constructors differ by argument order:
					// (pos, item) for the text and (item, pos) for the save button.
					view.setOnClickListener(new AddWaypointClickListener(this, pos, item));
					view.setOnLongClickListener(new RouteRowLongClickListener(this, item, pos));
				}
				ImageView button = (ImageView)convertView.findViewById(R.id.saverte);
				if( button != null )
				{
					button.setOnClickListener(new AddWaypointClickListener(this, item, pos));
				}
			}
			break;

		default:
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView  = inflater.inflate(R.layout.list_row_wpt_icon2, null);
			}

			Address entry = (Address)getItem(pos);
			if( entry != null )
			{
				TextView description = (TextView)convertView.findViewById(R.id.textoben);
				if( description != null )
				{
					int limit = entry.getMaxAddressLineIndex();
					if( limit != -1 ) description.setText(entry.getAddressLine(0));
					else description.setText("none");
					description.setOnClickListener( new PositionDialogClickListener( this, pos, entry ));
					if ( pos == selected )
					{
						description.setBackgroundColor(0xFFCCCCCC);
					}
					else
					{
						description.setBackgroundColor(0xFFFFFFFF);
					}
					// Long clicks on search rows go to LongClickHandler with the row position.
					description.setOnLongClickListener( new LongClickHandler( this, pos ));
				}
			}
			break;
		}
		return convertView;
	}
}
