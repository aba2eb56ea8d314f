/*
 * List adapter over a copy of a sorted map of map items. The constructor copies the mappings, so
 * later changes to the source map are not seen unless items is replaced. Rows follow the
 * NamedValue key order. getItem walks the values to reach a position, so each lookup is linear in
 * the item count. A row shows the item's text, in red for AIS targets with a positive tcpa, on a
 * grey background when its label matches LocationRegistry.currentFix.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.dortetia.aftrack.lite.R;

import app.gps.LocationRegistry;
import app.track.AbstractItem;
import app.track.AisTarget;
import app.track.NamedValue;

import java.util.concurrent.ConcurrentSkipListMap;

public final class MapItemAdapter  extends BaseAdapter {

	public ConcurrentSkipListMap<NamedValue, ? extends  AbstractItem> items = null;

	public final LayoutInflater inflater;

	public MapItemAdapter( ConcurrentSkipListMap<NamedValue, ? extends AbstractItem> items, Context context){
		// Copying from a sorted map keeps the source's key ordering for the new map.
		ConcurrentSkipListMap<NamedValue, AbstractItem> itemList = new  ConcurrentSkipListMap<>(items);
		this.items = itemList;
		notifyDataSetChanged();
		inflater = (LayoutInflater) context.getSystemService(
    	      Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		AbstractItem item = null;
		int i = 0;
		// Counts values in key order; position 2 returns the third value, and a position past the
		// end returns null.
		for (AbstractItem found : items.values()) {
			if (i++ != pos) continue;
			item = found;
			break;
 		}
		return item;
	}

	@Override
	public long getItemId(int position) { 
		// All rows report id 0.
		return 0; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		TextViewHolder holder;
		// A new row is inflated only when there is no recycled view; its holder is stored as the
		// tag so reused rows skip the lookup.
		if (view == null) {
			view = inflater.inflate(R.layout.list_row_ais, null);
			holder = new TextViewHolder(view);
			view.setTag(holder);
       
		} else {
			holder = (TextViewHolder) view.getTag();
		}
		Object item = getItem(position);
		if (item != null)
			holder.textView.setText(item.toString());
		// A null item fails the instanceof check and gets white text.
		if ( item instanceof AisTarget && ((AisTarget) item).data.tcpa > 0) {
             	holder.textView.setTextColor(0xFFF78181);
            } else  {
             	holder.textView.setTextColor(Color.WHITE);
		}
		AbstractItem currentFix = LocationRegistry.currentFix;
		// The highlighted row is the one whose label equals the current fix's label, such as the
		// entry chosen in ItemClickListener.
		if (currentFix != null && ((AbstractItem)item).label.equals(currentFix.label)) 
			holder.textView.setBackgroundColor(0xFF888888);  
		else
			holder.textView.setBackgroundColor(Color.BLACK);  
		
		return view;

	}
}
