/*
 * ArrayAdapter with three row layouts chosen by constructor. Kind 0 shows area types in a spinner
 * with fixed icons, kind 1 shows LabelIcon entries in a dialog, and kind 2 shows LabeledBitmap
 * entries as list rows. owner, extra and items are typed as Object and cast back in each method,
 * so the methods rely on kind to tell what they hold. Kinds 1 and 2 recycle rows through a holder
 * stored as the view tag; kind 0 inflates a new row on every call.
 */
package app.ui2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.map5.LabeledBitmap;
import app.map5.MapOverlayView;
import app.map5.RowViewHolder;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.List;

public final class PicTextAdapter extends ArrayAdapter  {

    public final int kind;
    // fields that vary by kind
    public final Object owner;   // area list, map fragment or overlay view

    /**
     * Holds three drawable ids indexed by position for kind 0, and the activity whose inflater
     * builds rows for kinds 1 and 2.
     */
    public final Object extra;     //iconIds, activity
    public final Object items;     // labels or list entries

    // kind 0  AreaListFragment spinner adapter
    public PicTextAdapter(AreaListFragment area, FragmentActivity activity, String[] labels) {
        super(activity, R.layout.spinner_row, labels);
        this.kind = 0;
        this.owner = area;
        // Icons line up with labels by index, so labels must have at most three entries or
        // createSpinnerRow throws for position 3 and above.
        this.extra = new int[]{R.drawable.n_area,R.drawable.n_area_nogo,R.drawable.n_area_fence};
        this.items = labels;
    }

    // kind 1  dialog icon+label
    public PicTextAdapter(MapFragmentBase opt, FragmentActivity activity, ArrayList<LabelIcon> layer) {
        super(activity, R.layout.dialog_pic_text, layer);
        this.kind = 1;
        this.owner = opt;
        this.extra = activity;
        this.items = layer;
    }

    // kind 2  list row icon+label
    public PicTextAdapter(MapOverlayView overlay, FragmentActivity activity, ArrayList<LabeledBitmap> items) {
        super(activity, R.layout.list_pic_text, items);
        this.kind = 2;
        this.owner = overlay;
        this.extra = activity;
        this.items = items;
    }

    /**
     * Builds a fresh row from the kind-0 owner's inflater, with the label and icon at the same
     * index; no convertView is reused.
     */
    public final View createSpinnerRow(int position, ViewGroup parent) {
        LayoutInflater inflater = ((AreaListFragment)owner).getLayoutInflater();
        View row = inflater.inflate(R.layout.spinner_row, parent, false);
        TextView label = (TextView)row.findViewById(androidx.media.R.id.text);
        label.setText(((String[])items)[position]);
        ImageView typeIcon = (ImageView)row.findViewById(R.id.type);
        typeIcon.setImageResource(((int[])extra)[position]);
        return row;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only kind 0 draws its own drop-down rows; kinds 1 and 2 fall back to ArrayAdapter's
        // drop-down view.
        switch (kind) {
            case 0:
                return  createSpinnerRow(position, parent);
            default:
                return super.getDropDownView(position, convertView, parent);
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (kind) {
            case 0: {
                return  createSpinnerRow(position, parent);
            }
            case 1: {
                View view = convertView;
                // A new row gets its holder once; recycled rows reuse the tag and only their text
                // and image change.
                if (view == null) {
                    LayoutInflater inflater = ((Activity)extra).getLayoutInflater();
                    view = inflater.inflate(R.layout.dialog_pic_text, null);
                    TextIconHolder holder = new TextIconHolder();
                    holder.label = (TextView)view.findViewById(R.id.name);
                    holder.icon = (ImageView)view.findViewById(androidx.media.R.id.icon);
                    view.setTag(holder);
                }
                TextIconHolder holder = (TextIconHolder)view.getTag();
                holder.label.setText(((LabelIcon)((List<?>)items).get(position)).label);
                holder.icon.setImageDrawable(((LabelIcon)((List<?>)items).get(position)).icon);
                return view;
            }
        }
        // Reached by kind 2 and by any other kind value, which is treated like kind 2.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = ((Activity)extra).getLayoutInflater();
            view = inflater.inflate(R.layout.list_pic_text, null);
            RowViewHolder holder = new RowViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.name);
            holder.iconView = (ImageView)view.findViewById(androidx.media.R.id.icon);
            view.setTag(holder);
        }
        RowViewHolder holder = (RowViewHolder)view.getTag();
        holder.titleView.setText(((LabeledBitmap)((List<?>)items).get(position)).label);
        holder.iconView.setImageBitmap(((LabeledBitmap)((List<?>)items).get(position)).bitmap);
        return view;
    }
}
