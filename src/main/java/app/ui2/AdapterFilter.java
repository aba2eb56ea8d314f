/*
 * Narrows one of two list adapters to the entries containing a typed text, ignoring case. Mode 0
 * serves a WaypointListAdapter of MapInfo entries matched on title. Any other mode serves a
 * WptListAdapter of Waypoint entries matched on name or description, and can be limited to one
 * group. performFiltering builds results from the adapter's allItems, and publishResults then puts
 * them into visibleItems and refreshes the list.
 */
package app.ui2;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import app.track.MapInfo;
import app.track.Waypoint;

import java.util.ArrayList;

public final class AdapterFilter extends Filter {

    /**
     * Selects which adapter cast and which matching rules apply. The convenience constructors set
     * 0 or 1 from the adapter's type.
     */
    public int mode;
    public final ArrayAdapter adapter;

    public AdapterFilter(ArrayAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    public AdapterFilter(WaypointListAdapter adapter) {
        this(adapter, 0);
    }

    public AdapterFilter(WptListAdapter adapter) {
        this(adapter, 1);
    }

    @Override
    public final FilterResults performFiltering(CharSequence filterText) {
        switch (mode) {
            case 0:
                FilterResults results = new FilterResults();

                ArrayList<MapInfo> listValues = new ArrayList<MapInfo>();

                // An empty or null text skips the loop. In that case the result is allItems
                // itself, so after publishing, visibleItems and allItems are the same list.
                if (filterText != null && filterText.toString().length() > 0) {
                    for (int i = 0; i < ((WaypointListAdapter)adapter).allItems.size(); i++) {
                        MapInfo haul = (MapInfo) (((WaypointListAdapter)adapter).allItems.get(i));
                        if (haul.title.toLowerCase().contains(filterText.toString().toLowerCase()))
                            listValues.add(haul);
                    }
                    results.values = listValues;
                    results.count = listValues.size();
                } else {

                    synchronized (((WaypointListAdapter)adapter).allItems) {
                        results.values = ((WaypointListAdapter)adapter).allItems;
                        results.count = ((WaypointListAdapter)adapter).allItems.size();
                    }
                }
                return results;

            default:
                return filterItems(filterText);
        }
    }

    @Override
    public final void publishResults(CharSequence constraint, Filter.FilterResults res) {
        switch (mode) {
            case 0:
                ((WaypointListAdapter)adapter).visibleItems = (ArrayList<MapInfo>) res.values;
        ((WaypointListAdapter)adapter).notifyDataSetChanged();
            break;

            default:
                ((WptListAdapter)adapter).visibleItems.clear();
                ((WptListAdapter)adapter).visibleItems.addAll((ArrayList<Waypoint>) res.values);
        ((WptListAdapter)adapter).notifyDataSetChanged();
            break;
        }
    }

    private FilterResults filterItems(CharSequence constraint) {
        FilterResults results = new FilterResults();

        ArrayList<Waypoint> listValues = new ArrayList<Waypoint>();

        // in group mode an empty filter still narrows the list to the current group
        if (constraint == null || constraint.toString().length() <= 0) {
            if (!((WptListAdapter)adapter).owner.currentGroupOnly) {
                synchronized (((WptListAdapter)adapter).allItems) {
                    results.values = ((WptListAdapter)adapter).allItems;
                    results.count = ((WptListAdapter)adapter).allItems.size();
                }
                return results;
            }
        }

        for (int i = 0; i < ((WptListAdapter)adapter).allItems.size(); i++) {
            Waypoint haul = (Waypoint) ((WptListAdapter)adapter).allItems.get(i);

            // A waypoint passes if group limiting is off, or the group id is -1, or its timestamp
            // equals the group id, and if its name or description contains the text. For example,
            // with text "lake" and group 7, a waypoint with timestamp 7 named "Lake Shore" passes.
            // An empty text matches every waypoint of the group, since contains("") is true.
            if ((!((WptListAdapter)adapter).owner.currentGroupOnly || ((WptListAdapter)adapter).owner.currentGroupID == -1 || haul.timestamp == ((WptListAdapter)adapter).owner.currentGroupID) &&
                (haul.name.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                 haul.description.toLowerCase().contains(constraint.toString().toLowerCase())))
                listValues.add(haul);
        }

        results.values = listValues;
        results.count = listValues.size();

        return results;
    }
}
