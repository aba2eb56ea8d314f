/*
 * Handles three buttons of the waypoint list, all working on the owner fragment's list view and
 * its selectedPositions list. Mode 0 leaves multi-selection: it switches to single choice, shows
 * the button bar, hides the list panel and re-checks the last single selection if there is one.
 * Mode 1 asks for delete confirmation when something is selected. Any other mode toggles
 * select-all and updates the counter.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

public final class SelectionClickListener implements View.OnClickListener {
    public final ContextButtonListener holder;
    public final int mode;

    public SelectionClickListener(ContextButtonListener holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // Single choice mode is set before re-checking, so only one row can end up
                // checked.
                holder.fragment.listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                WaypointListFragment fragment = holder.fragment;
                fragment.buttonBar.setVisibility(View.VISIBLE);
                fragment.listPanel.setVisibility(View.GONE);
                fragment.multiSelect = false;
                // -1 means no row was picked, so nothing is restored and selectedPositions keeps
                // its contents.
                if (fragment.selectedPosition != -1) {
                    fragment.listView.setSelection(fragment.selectedPosition);
                    ArrayList list = fragment.selectedPositions;
                    list.clear();
                    list.add(Integer.valueOf(holder.fragment.selectedPosition));
                    holder.fragment.listView.setItemChecked(holder.fragment.selectedPosition, true);
                    break;
                } else {
                    break;
                }

            case 1:
                // With nothing selected the button does nothing; the "yes" answer goes to
                // DialogClickListener3 with code 11.
                if (holder.fragment.selectedPositions.size() != 0) {
                    new AlertDialog.Builder(holder.fragment.getActivity()).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_dialog).setPositiveButton(R.string.yes, new DialogClickListener3(11, this)).setNegativeButton(R.string.no, (DialogInterface.OnClickListener)null).show();
                    break;
                } else {
                    break;
                }

            default:
                int selectedCount = holder.fragment.selectedPositions.size();
                WaypointListFragment waypointList = holder.fragment;
                int rowCount = waypointList.adapter.getCount();
                // list is the same object as selectedPositions, so the clear below empties it too,
                // and the counter later reads its new size.
                ArrayList list = waypointList.selectedPositions;
                waypointList.selectedPositions.clear();
                // The count is taken before clearing. With 5 rows, 5 selected unchecks everything
                // and shows "0/5", while 3 selected checks all rows and shows "5/5".
                if (selectedCount == rowCount) {
                    AbsListView listView = waypointList.getListView();
                    ListAdapter listAdapter = waypointList.getListAdapter();
                    int size = listAdapter.getCount();
                    int i = 0;
                    while (i < size) {
                        listView.setItemChecked(i, false);
                        ++i;
                    }
                } else {
                    int count = waypointList.adapter.getCount();
                    int position = 0;
                    while (position < count) {
                        list.add(position);
                        ++position;
                    }
                    AbsListView listView = waypointList.getListView();
                    ListAdapter listAdapter = waypointList.getListAdapter();
                    int size = listAdapter.getCount();
                    int i = 0;
                    while (i < size) {
                        listView.setItemChecked(i, true);
                        ++i;
                    }
                }

                if (waypointList.selectionCounter != null) {
                    waypointList.selectionCounter.setText(list.size() + "/" + waypointList.getListView().getCount());
                }

                // Leaves the adapter refresh to the list view so the new checked states are drawn.
                waypointList.listView.deferNotifyDataSetChanged();
                break;
        }
    }
}
