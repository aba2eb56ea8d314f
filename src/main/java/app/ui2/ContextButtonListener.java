/*
 * Serves three buttons of the waypoint list, chosen by kind. The delete button switches navigation
 * mode to 0 and asks for confirmation, leaving the clearing to a ClearListClickListener. The menu
 * button opens the activity's context menu for the clicked view. Any other kind toggles the
 * fragment's multiSelect flag. Entering multi-select swaps the button bar for the selection panel
 * and wires its ready, delete and select-all icons to SelectionClickListener kinds 0, 1 and 2,
 * each holding this listener to reach the fragment.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

import app.track.WaypointManager;

/**
 * Klickhandler für die Kontext-Buttons in {@link WaypointListFragment}:
 * Löschen, Kontextmenü und Umschalten des Mehrfachauswahl-Modus.
 */
public final class ContextButtonListener implements View.OnClickListener {

    /** Identifiziert die konkrete Aktion: 0 = „Löschen", 1 = „Kontextmenü", sonst „Mehrfachauswahl". */
    public final int kind;
    public final WaypointListFragment fragment;

    public ContextButtonListener(WaypointListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                WaypointManager.setNavigationMode(0);
                int limit = WaypointListFragment.sortMode;
                fragment.getClass();
                new AlertDialog.Builder(fragment.getActivity())
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle(R.string.delete_all_dialog)
                        .setPositiveButton(R.string.yes, new ClearListClickListener(fragment, 2))
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show();
                // show() returns at once, so this refresh runs before the user answers the dialog.
                fragment.adapter.notifyDataSetChanged();
                break;
            case 1:
                WaypointManager.setNavigationMode(0);
                fragment.getActivity().openContextMenu(view);
                break;
            default: {
                WaypointListFragment f = fragment;
                f.multiSelect = !f.multiSelect;
                if (f.multiSelect) {
                    fragment.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    fragment.buttonBar.setVisibility(View.GONE);
                    fragment.listPanel.setVisibility(View.VISIBLE);
                    ImageView ready = (ImageView) fragment.listPanel.findViewById(R.id.ready);
                    ready.setOnClickListener(new SelectionClickListener(this, 0));

                    // Checked rows and selectedPositions are emptied on every entry, so the
                    // counter always starts at zero, for example 0/12 for twelve rows.
                    fragment.listView.clearChoices();
                    fragment.adapter.notifyDataSetChanged();
                    ArrayList idx = fragment.selectedPositions;
                    idx.clear();
                    // The counter view is stored on the fragment, where other code holding the
                    // fragment can update it.
                    fragment.selectionCounter = (TextView) fragment.listPanel.findViewById(R.id.textoben);
                    fragment.selectionCounter.setText(idx.size() + "/" + fragment.getListView().getCount());

                    ImageView delete = (ImageView) fragment.listPanel.findViewById(R.id.delete);
                    delete.setOnClickListener(new SelectionClickListener(this, 1));

                    ImageView selectAll = (ImageView) fragment.listPanel.findViewById(R.id.checkall);
                    selectAll.setOnClickListener(new SelectionClickListener(this, 2));
                } else {
                    // Leaving multi-select keeps selectedPositions as it is; it is cleared only on
                    // the next entry.
                    fragment.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    fragment.buttonBar.setVisibility(View.VISIBLE);
                    fragment.listPanel.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
