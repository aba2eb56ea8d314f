package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

/**
 * Handles the selection controls. Mode 0 leaves multi-select, mode 1 asks before deleting, and
 * other modes toggle select-all.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final ContextButtonListener holder;
    public final int mode;

    public SelectionClickListener(ContextButtonListener w, int i) {
        mode = i;
        this.holder = w;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        ContextButtonListener holder = this.holder;
        switch (mode) {
            case 0:
                // 1 is CHOICE_MODE_SINGLE.
                holder.fragment.listView.setChoiceMode(1);
                WaypointListFragment fragment = holder.fragment;
                fragment.buttonBar.setVisibility(View.VISIBLE);
                fragment.listPanel.setVisibility(View.GONE);
                fragment.multiSelect = false;
                WaypointListFragment fragment2 = holder.fragment;
                int n4 = fragment2.selectedPosition;
                // -1 means no row was selected; in that case no selection is restored.
                if (n4 != -1) {
                    fragment2.listView.setSelection(fragment2.selectedPosition);
                    WaypointListFragment waypointList = holder.fragment;
                    ArrayList list = waypointList.selectedPositions;
                    ArrayList list2 = waypointList.selectedPositions;
                    // selectedPositions is reset to hold only the single selected row, keeping it
                    // in step with the checked item.
                    list.clear();
                    Integer n;
                    Integer n3 = n = Integer.valueOf(holder.fragment.selectedPosition);
                    list2.add((Object)n3);
                    holder.fragment.listView.setItemChecked(holder.fragment.selectedPosition, true);
                    break;
                } else {
                    break;
                }

            case 1:
                // With nothing selected, the button does nothing and no dialog is shown.
                if (holder.fragment.selectedPositions.size() != 0) {
                    new AlertDialog.Builder(holder.fragment.getActivity()).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_dialog).setPositiveButton(R.string.yes, new DialogClickListener3(11, this)).setNegativeButton(R.string.no, (DialogInterface.OnClickListener)null).show();
                    break;
                } else {
                    break;
                }

            default:
                // The size is read before clearing, because clear() empties this same list.
                int n2_ = holder.fragment.selectedPositions.size();
                WaypointListFragment fragment3 = holder.fragment;
                int n5 = fragment3.adapter.getCount();
                // list and selectedPositions are the same object, so the counter below shows the
                // new selection.
                ArrayList list = fragment3.selectedPositions;
                fragment3.selectedPositions.clear();
                // If every row is already selected, this press deselects all. Otherwise every
                // index from 0 to count-1 is added and checked: 3 of 5 becomes 5 of 5, and
                // pressing again gives 0 of 5.
                if (n2_ == n5) {
                    AbsListView listView = fragment3.getListView();
                    ListAdapter listAdapter = fragment3.getListAdapter();
                    int size = listAdapter.getCount();
                    int n7 = 0;
                    while (n7 < size) {
                        listView.setItemChecked(n7, false);
                        ++n7;
                    }
                } else {
                    int n9 = fragment3.adapter.getCount();
                    int n10 = 0;
                    while (n10 < n9) {
                        list.add((Object)n10);
                        ++n10;
                    }
                    AbsListView listView = fragment3.getListView();
                    ListAdapter listAdapter = fragment3.getListAdapter();
                    int size = listAdapter.getCount();
                    int n6 = 0;
                    while (n6 < size) {
                        listView.setItemChecked(n6, true);
                        ++n6;
                    }
                }

                // The counter view may be absent. When present, it shows selected/total, for
                // example "5/5".
                if (fragment3.selectionCounter != null) {
                    TextView textView = fragment3.selectionCounter;
                    StringBuilder sb = new StringBuilder();
                    int n11 = list.size();
                    StringBuilder sb2 = sb.append(n11).append("/");
                    AbsListView listView = fragment3.getListView();
                    int n12 = listView.getCount();
                    CharSequence charSequence = sb2.append(n12).toString();
                    textView.setText(charSequence);
                }

                fragment3.listView.deferNotifyDataSetChanged();
                break;
        }
    }
}
