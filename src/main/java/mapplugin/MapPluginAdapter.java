/*
 * Backs an expandable list of map entries, where groups holds the rows and children maps each
 * group item to its sub-items. Each group row shows the title in bold and wires three image
 * buttons to ListActionListener with codes 0, 1 and 2. The listeners receive this adapter so they
 * can reach its context. The icon and the delete button follow the item's state: state 2 shows a
 * download icon and a visible delete button.
 */
package mapplugin;

import util.StringUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import java.util.HashMap;
import java.util.List;

public final class MapPluginAdapter extends BaseExpandableListAdapter {
    public final Context context;
    public final List<MapItem> groups;
    /**
     * Keyed by the group MapItem itself; MapItem does not override equals or hashCode, so a lookup
     * needs the very instance held in groups.
     */
    public final HashMap<MapItem, List<MapItem>> children;

    public MapPluginAdapter(Context context, List<MapItem> groups, HashMap<MapItem, List<MapItem>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        Object group = groups.get(groupPosition);
        return children.get(group).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; hasStableIds returning false means the list does not rely on
        // them staying fixed when the data changes.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        StringUtils.log(getChild(groupPosition, childPosition));

        // Reuses a recycled row when one is passed in and inflates a new one only when none is.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.mapplugin_list_item, null);
        }

        TextView label = (TextView) convertView.findViewById(R.id.lblListItem);
        TextView costLabel = (TextView) convertView.findViewById(R.id.lblListItemCost);
        ImageView imageState = (ImageView) convertView.findViewById(R.id.imageState);
        throw null;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Reports zero children for every group, so expanding a group shows no child rows.
        return 0;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosititon, boolean isExpanded, View convertView, ViewGroup parent) {
        // Rows are recycled, so every visible setting below is reapplied on each call rather than
        // relying on the inflated defaults.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.mapplugin_list_group, null);
        }
        final MapItem group = (MapItem) getGroup(groupPosititon);

        TextView title = (TextView) convertView.findViewById(R.id.lblListHeader);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(group.title);

        ImageView ivTodo = (ImageView) convertView.findViewById(R.id.ivTodo);
        // Only state 2 replaces the icon with the download image; for other states the image
        // already in the row is left as it is.
        if (group.state == 2)
            ivTodo.setImageResource(R.drawable.btn_download);
        ivTodo.setOnClickListener(new ListActionListener(this, group, 0));

        ImageView ivInfo = (ImageView) convertView.findViewById(R.id.ivInfo);
        // The info button is always hidden, though it still gets a listener.
        ivInfo.setVisibility(View.GONE);
        ivInfo.setOnClickListener(new ListActionListener(this, group, 1));

        ImageView ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
        // Visibility is set in both branches because a recycled row may have last shown an item in
        // the other state.
        if (group.state != 2) {
            ivDelete.setVisibility(View.GONE);
        } else {
            ivDelete.setVisibility(View.VISIBLE);
        }
        ivDelete.setOnClickListener(new ListActionListener(this, group, 2));

        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
