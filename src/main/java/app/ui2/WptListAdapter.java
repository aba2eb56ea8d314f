/*
 * Backs the waypoint list with two lists: allItems holds everything added, and visibleItems holds
 * what is shown. getCount, getItem and getView all read visibleItems, while the AdapterFilter from
 * getFilter works on the adapter. getView reuses rows through a RowHolder stored in the row's tag.
 * It takes selection state from the owning WaypointListFragment: selectedPosition in single-select
 * mode and selectedPositions in multi-select mode. Only the selected row in single-select mode
 * shows its edit field and gets button listeners; add and clear keep both lists in step.
 */
package app.ui2;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.log.GeoFormat;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.paths.AppPaths;

import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

/**
 * WptListAdapter
 *
 * Adapter for the waypoint list of WaypointListFragment.
 * Each row shows name, distance, time and description, a type icon, and for
 * the selected row the action buttons (map, edit, description, goto, more, delete).
 *
 * Row text format:
 * <code>name[ *] - distance</code>
 * and
 * <code>time - description</code>
 */
public final class WptListAdapter extends ArrayAdapter {

    /**
     * Created on the first getFilter call and set to null by clear, so a new one is built after
     * clearing.
     */
    public AdapterFilter filter;

    /** All waypoints added to the adapter. */
    public final ArrayList allItems;

    /** Currently displayed (filtered) waypoints. */
    public final ArrayList visibleItems;

    public final WaypointListFragment owner;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so it refers only to
     * the most recent row.
     */
    public RowHolder holder;

    public WptListAdapter(WaypointListFragment owner, FragmentActivity context, ArrayList values) {
        // The values list goes to the superclass as well, but this adapter reads its own two
        // lists. Both start as copies of the given elements.
        super(context, R.layout.list_row_2_wpt, values);
        this.allItems = new ArrayList();
        this.owner = owner;
        allItems.addAll(values);
        this.visibleItems = new ArrayList();
        visibleItems.addAll(values);
    }

    @Override
    public Waypoint getItem(int pos) {
        // A position at or past the end of the visible list returns null instead of throwing.
        if (pos >= visibleItems.size())
            return null;
        return (Waypoint) visibleItems.get(pos);
    }

    /**
     * getView(int position, View row, ViewGroup parent)
     *
     * Creates or recycles the waypoint row and, for the selected row,
     * attaches the button actions.
     *
     * Action 0: Show on map
     * Action 1: Edit waypoint
     * Action 2: Edit description
     * Action 3: Go to waypoint
     * Action 4: Delete
     *
     * @param position List position
     * @param row      Convert view
     * @param parent   Parent view group
     * @return Constructed or recycled view
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A new row is inflated and its child views looked up once. The holder is stored as the
        // row's tag so recycled rows skip findViewById.
        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) owner.getActivity().getSystemService("layout_inflater");
            row = layoutInflater.inflate(R.layout.list_row_2_wpt, parent, false);
            this.holder = new RowHolder();
            this.holder.text = (CheckedTextView) row.findViewById(R.id.textoben);
            this.holder.typeIcon = (ImageView) row.findViewById(R.id.type);
            this.holder.entry = (LinearLayout) row.findViewById(R.id.entry);
            this.holder.editField = (LinearLayout) row.findViewById(R.id.editfield);
            this.holder.gotoButton = (ImageView) row.findViewById(R.id.showgoto);
            this.holder.mapButton = (ImageView) row.findViewById(R.id.showmap);
            this.holder.editButton = (ImageView) row.findViewById(R.id.showedit);
            this.holder.descButton = (ImageView) row.findViewById(R.id.showdesc);
            this.holder.moreButton = (ImageView) row.findViewById(R.id.showmore);
            this.holder.deleteButton = (ImageView) row.findViewById(R.id.showdelete);
            row.setTag(this.holder);
        } else {
            this.holder = (RowHolder) row.getTag();
        }

        // Unlike getItem, this uses get directly, so the position must be within visibleItems.
        Waypoint item = (Waypoint) visibleItems.get(position);
        if (item != null && this.holder != null) {
            if (this.holder.text != null) {
                // Two lines are built: the name, a " *" when width exceeds 1, and the formatted
                // distance, then the clock time and description. course is divided by 1000 first,
                // so 2500 is formatted as 2.5.
                this.holder.text.setText(item.name + (item.width > 1 ? " *" : "") + " - " + GeoFormat.formatDistanceWithUnit((item.course / 1000.0), owner.distanceFormat) + "\n" + GeoFormat.formatClock(1, item.recordedAt) + " - " + item.description);
                // Single-select mode checks only the row at selectedPosition; multi-select mode
                // checks every row whose index is in selectedPositions.
                if (!owner.multiSelect) {
                    if (position == owner.selectedPosition)
                        this.holder.text.setChecked(true);
                    else {
                        this.holder.text.setChecked(false);
                    }
                } else if (owner.selectedPositions.contains(Integer.valueOf(position))) {
                    this.holder.text.setChecked(true);
                } else {
                    this.holder.text.setChecked(false);
                }
            }

            // Height 0 with a non-empty label loads an icon from iconDir; heights 1 and 2 use
            // fixed drawables on red. Any other case shows the layout's folder icon with no background.
            if (((Waypoint) visibleItems.get(position)).height == 0 && this.holder.typeIcon != null && position < visibleItems.size() && ((Waypoint) visibleItems.get(position)).label.length() > 0) {
                this.holder.typeIcon.setImageBitmap(WaypointManager.worker.getBitmap(AppPaths.iconDir + ((Waypoint) visibleItems.get(position)).label));
                this.holder.typeIcon.setBackgroundColor(ContextCompat.getColor(owner.getActivity(), R.color.darkergray));
            } else if (((Waypoint) visibleItems.get(position)).height == 1 && this.holder.typeIcon != null && position < visibleItems.size()) {
                this.holder.typeIcon.setImageBitmap(BitmapFactory.decodeResource(owner.getResources(), R.drawable.nogo_all));
                this.holder.typeIcon.setBackgroundColor(ContextCompat.getColor(owner.getActivity(), R.color.red));
            } else if (((Waypoint) visibleItems.get(position)).height == 2 && this.holder.typeIcon != null && position < visibleItems.size()) {
                this.holder.typeIcon.setImageBitmap(BitmapFactory.decodeResource(owner.getResources(), R.drawable.nogo_weight));
                this.holder.typeIcon.setBackgroundColor(ContextCompat.getColor(owner.getActivity(), R.color.red));
            } else if (this.holder.typeIcon != null) {
                this.holder.typeIcon.setImageResource(R.drawable.folder);
                this.holder.typeIcon.setBackgroundResource(0);
            }

            if (this.holder.entry != null) {
                // The single selected row gets the lighter dark gray; every other row, and every
                // row in multi-select mode, gets the darker gray.
                if (!owner.multiSelect && position == owner.selectedPosition) {
                    this.holder.entry.setBackgroundResource(R.color.darkgray);
                } else {
                    this.holder.entry.setBackgroundResource(R.color.darkergray);
                }
            }

            if (this.holder.editField != null) {
                // The button strip is visible only on the selected row in single-select mode.
                if (!owner.multiSelect && position == owner.selectedPosition) {
                    this.holder.editField.setVisibility(View.VISIBLE);
                } else {
                    this.holder.editField.setVisibility(View.GONE);
                }
            }
        }
        // Listeners are attached only when the row is the single selection. They capture the row
        // position, except the more button, which gets code 5 and this adapter.
        if (this.holder != null && !owner.multiSelect && position == owner.selectedPosition) {
            if (this.holder.mapButton != null)
                this.holder.mapButton.setOnClickListener(new ActionClickListener(this, position, 0));
            if (this.holder.editButton != null)
                this.holder.editButton.setOnClickListener(new ActionClickListener(this, position, 1));
            if (this.holder.descButton != null)
                this.holder.descButton.setOnClickListener(new ActionClickListener(this, position, 2));
            if (this.holder.gotoButton != null)
                this.holder.gotoButton.setOnClickListener(new ActionClickListener(this, position, 3));
            if (this.holder.moreButton != null)
                this.holder.moreButton.setOnClickListener(new OtherClickListener(5, (Object) this));
            if (this.holder.deleteButton != null)
                this.holder.deleteButton.setOnClickListener(new ActionClickListener(this, position, 4));
        }
        return row;
    }

    @Override
    public void add(Object obj) {
        // Appends to both lists, so a new waypoint appears in visibleItems whether or not a filter
        // is in use.
        Waypoint resource = (Waypoint) obj;
        this.allItems.add(resource);
        this.visibleItems.add(resource);
    }

    @Override
    public void clear() {
        // Empties both lists and drops the filter so the next getFilter call builds a new one.
        this.allItems.clear();
        this.visibleItems.clear();
        this.filter = null;
    }

    @Override
    public int getCount() {
        // Counts only the visible, filtered waypoints, which keeps getView positions within
        // visibleItems.
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused until clear() discards it.
        if (this.filter == null)
            this.filter = new AdapterFilter(this);
        return this.filter;
    }
}
