/*
 * Adapts a list of MapInfo entries for OfflineMapListFragment: it draws one row per visible entry
 * and shows extra controls only on the row of the fragment's current map. allItems keeps the
 * constructor's list, while getCount, getItem and getView all read visibleItems, which starts as
 * that same list. getFilter creates one AdapterFilter bound to this adapter on first use and
 * reuses it. Row views are cached in a TrackRowViews tag so recycled rows skip the lookups, and
 * each click listener carries the row index and an action number into ListItemClickListener.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import app.track.MapInfo;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

public final class WaypointListAdapter
        extends ArrayAdapter
        implements Filterable {

    /**
     * Backs getCount, getItem and getView; the superclass was also given the constructor's list.
     */
    public ArrayList visibleItems;

    public AdapterFilter filter;

    public final ArrayList allItems;

    public final OfflineMapListFragment owner;

    public WaypointListAdapter(OfflineMapListFragment owner, FragmentActivity activity, int i, ArrayList arraylist) {
        super(activity, i, arraylist);
        this.owner = owner;
        allItems = arraylist;
        visibleItems = arraylist;
    }

    @Override
    public final int getCount() {
        return visibleItems.size();
    }

    @Override
    public final Filter getFilter() {
        if (filter == null) filter = new AdapterFilter(this);
        return filter;
    }

    @Override
    public final Object getItem(int i) {
        // Returns null for an index at or past the end instead of throwing; negative indices are
        // not checked.
        return i >= visibleItems.size() ? null : (MapInfo) visibleItems.get(i);
    }

    @Override
    public final View getView(final int index, View view, ViewGroup viewgroup) {

        TrackRowViews rowViews;
        // A null view means no recycled row, so the layout is inflated and its views are cached in
        // the tag; otherwise the cached holder is reused.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getActivity()
                    .getSystemService("layout_inflater");
            view = inflater.inflate(R.layout.list_row_2_map,
                    null);
            rowViews = new TrackRowViews();
            // Holder fields come from ids whose names differ from the field names, such as
            // playButton from showmap and exportButton from showdelete, so keep both sides in step
            // when the layout changes.
            rowViews.textView = ((CheckedTextView) view
                    .findViewById(R.id.textoben));
            rowViews.moreButton = (LinearLayout) view.findViewById(R.id.entry);
            rowViews.deleteButton = (LinearLayout) view
                    .findViewById(R.id.editfield);
            rowViews.playButton = (ImageView) view.findViewById(R.id.showmap);
            rowViews.mapButton = (ImageView) view.findViewById(R.id.showedit);
            rowViews.editButton = (ImageView) view
                    .findViewById(R.id.showcalibrate);
            rowViews.profileButton = (ImageView) view
                    .findViewById(R.id.showinfo);
            rowViews.exportButton = (ImageView) view
                    .findViewById(R.id.showdelete);
            view.setTag(rowViews);
        } else rowViews = (TrackRowViews) view.getTag();

        MapInfo info = (MapInfo) visibleItems
                .get(index);
        if (info != null && rowViews.textView != null) {
            // offsetX of 1 adds " (o)" and an inactive map adds " (nc)", so title Harbor with
            // offsetX 1 and active false reads "Harbor (o) (nc)".
            String title = ((new StringBuilder()).append(
                    info.title)
                    .append(info.offsetX == 1 ? " (o)" : "")).toString()
                    + (!info.active ? " (nc)" : "");
            rowViews.textView.setText(title);
            // The current map's row is checked, drawn in darkgray and shows its editfield strip;
            // every branch sets a value, so recycled rows are reset each time.
            if (info.id == owner.currentMapId)
                rowViews.textView.setChecked(true);
            else rowViews.textView.setChecked(false);
            if (info.id == owner.currentMapId)
                rowViews.moreButton
                        .setBackgroundResource(R.color.darkgray);
            else rowViews.moreButton
                    .setBackgroundResource(R.color.darkergray);

            if (rowViews.deleteButton != null) {
                if (info.id == owner.currentMapId)
                    rowViews.deleteButton.setVisibility(View.VISIBLE);
                else rowViews.deleteButton.setVisibility(View.GONE);
            }
            // The edit button shows only for the current map when its timestamp is 0 and its path
            // ends in an image extension. The extension runs from the last dot and is lowercased,
            // so "a/B.PNG" gives ".png" and the button shows. A path with no dot makes substring
            // throw, leaving "none", which is not in the list, so the button is hidden.
            if (rowViews.editButton != null && info.id == owner.currentMapId
                    && info.timestamp == 0L) {
                String extension = "none";
                try {
                    extension = info.path.substring(info.path.lastIndexOf("."))
                            .toLowerCase();
                } catch (Exception _ex) {

                }
                if (".png .jpg .bmp .tif .tiff".contains(extension))
                    rowViews.editButton.setVisibility(View.VISIBLE);
                else rowViews.editButton.setVisibility(View.GONE);
            } else rowViews.editButton.setVisibility(View.GONE);

        }
        // Click listeners are attached only on the current map's row, each carrying this row's
        // index and an action number from 0 to 4.
        if (info != null && info.id == owner.currentMapId) {
            if (rowViews.playButton != null) {
                rowViews.playButton
                        .setOnClickListener(new ListItemClickListener(this,
                                index, 0));
            }
            if (rowViews.mapButton != null) {
                rowViews.mapButton
                        .setOnClickListener(new ListItemClickListener(this,
                                index, 1));
            }
            if (rowViews.profileButton != null) {
                rowViews.profileButton
                        .setOnClickListener(new ListItemClickListener(this,
                                index, 2));
            }
            if (rowViews.editButton != null) {
                rowViews.editButton.setOnClickListener(new ListItemClickListener(
                        this, index, 3));
            }
            if (rowViews.exportButton != null) {
                rowViews.exportButton
                        .setOnClickListener(new ListItemClickListener(this,
                                index, 4));
            }
        }
        return view;
    }
}
