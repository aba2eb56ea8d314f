/*
 * Handles the buttons of the route list's selection mode, one action per instance, all working on
 * static state of RouteListFragment: listView, adapter, the selectedIds list of positions and the
 * single selectedId. Action 0 leaves selection mode, 1 asks before deleting, 2 passes two or more
 * routes to a MapTask, and 3 hands the selected routes to RouteManager and closes the activity.
 * Any other value toggles between all and none selected. Selected positions are mapped to the
 * startMillis of each route's TrackStatistics before being passed on, and owner.target must be the
 * RouteListFragment.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import app.track.MapTask;
import app.track.RouteManager;
import app.track.TrackStatistics;
import app.ui.ClickListener;

import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class SelectionActionListener implements View.OnClickListener {
                public final int action;
                public final ClickListener owner;

                public SelectionActionListener(ClickListener owner, int action) {
                    this.action = action;
                    this.owner = owner;
                }

                @Override
                public final void onClick(View view) {
                int index;
                switch(action) {
                    case 0:
                        // Leaving selection mode: back to single choice, top panel shown, list
                        // panel hidden. If a route was selected before (selectedId is not -1),
                        // selectedIds shrinks to that position and it is checked again, so the
                        // list shows one selection.
                        RouteListFragment.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        ((RouteListFragment)owner.target).topPanel.setVisibility(View.VISIBLE);
                        ((RouteListFragment)owner.target).listPanel.setVisibility(View.GONE);
                        ((RouteListFragment)owner.target).selectMode = false;
                        if (RouteListFragment.selectedId != -1L) {
                            RouteListFragment.listView.setSelection((int)RouteListFragment.selectedId);
                            RouteListFragment.selectedIds.clear();
                            RouteListFragment.selectedIds.add((int)RouteListFragment.selectedId);
                            RouteListFragment.listView.setItemChecked((int)RouteListFragment.selectedId, true);
                        }
                        break;
                    case 1:
                        // An empty selection does nothing; the deletion is left to the dialog's
                        // yes listener, which receives this listener.
                        if(RouteListFragment.selectedIds.size() != 0) {
                            AlertDialog.Builder ab = new AlertDialog.Builder(((RouteListFragment)owner.target).getActivity());
                            ab.setIcon(android.R.drawable.ic_menu_delete);
                            ab.setTitle(R.string.delete_dialog);
                            ab.setPositiveButton(R.string.yes, new DialogClickListener3(8, this));
                            ab.setNegativeButton(R.string.no, null);
                            ab.show();
                        }
                        break;
                    case 2:
                        // Needs at least two routes. Positions are sorted so ids follow list
                        // order: selectedIds [4, 1] becomes [1, 4], and ids holds the startMillis
                        // of items 1 and 4.
                        if(RouteListFragment.selectedIds.size() >= 2) {
                            long[] ids = new long[RouteListFragment.selectedIds.size()];

                            Collections.sort(RouteListFragment.selectedIds);
                            for(index = 0; index < RouteListFragment.selectedIds.size(); index++) {
                                ids[index] =
                                        ((TrackStatistics)RouteListFragment.adapter.
                                                getItem(RouteListFragment.selectedIds.get(index))).startMillis;
                            }
                            // The ids are passed through the static RouteManager.importedIds
                            // before MapTask starts; selection mode is then left as in action 0,
                            // with the selection restored from RouteManager.lastRouteSelection.
                            RouteManager.importedIds = ids;
                            new MapTask(((RouteListFragment)owner.target).getActivity(),
                                    RouteListFragment.actionDispatcher).execute(new Void[0]);

                            RouteListFragment.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            ((RouteListFragment)owner.target).topPanel.setVisibility(View.VISIBLE);
                            ((RouteListFragment)owner.target).listPanel.setVisibility(View.GONE);
                            ((RouteListFragment)owner.target).selectMode = false;
                            RouteListFragment.selectedId = RouteManager.lastRouteSelection;
                            if (RouteListFragment.selectedId != -1L) {
                                RouteListFragment.listView.setSelection((int)RouteListFragment.selectedId);
                                RouteListFragment.selectedIds.clear();
                                RouteListFragment.selectedIds.add((int)RouteListFragment.selectedId);
                                RouteListFragment.listView.setItemChecked((int)RouteListFragment.selectedId, true);
                            }
                            RouteListFragment.adapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        // Same sorted mapping as action 2, but any non-empty selection is enough;
                        // the ids become RouteManager.pendingRoutes with needsRefill set, and the
                        // hosting activity is finished.
                        if(RouteListFragment.selectedIds.size() != 0) {
                            Long[] ids = new Long[RouteListFragment.selectedIds.size()];

                            Collections.sort(RouteListFragment.selectedIds);
                            for(index = 0; index < RouteListFragment.selectedIds.size(); index++) {
                                ids[index] =
                                        ((TrackStatistics)RouteListFragment.adapter.
                                                getItem(RouteListFragment.selectedIds.get(index))).startMillis;
                            }
                            boolean jsonRequested = RouteManager.jsonRequested;
                            RouteManager.pendingRoutes = new ArrayList<>(Arrays.asList(ids));
                            RouteManager.needsRefill = true;

                            ((RouteListFragment)owner.target).getActivity().finish();
                        }
                        break;
                    default:
                        // Only when every adapter row is selected does the click clear the
                        // selection; otherwise all rows are selected, so 3 of 10 selected becomes
                        // all 10.
                        if (RouteListFragment.selectedIds.size() == RouteListFragment.adapter.getCount()) {
                            // alles deselektieren
                            RouteListFragment.selectedIds.clear();
                            for (int i = 0; i < RouteListFragment.listView.getAdapter().getCount(); i++) {
                                RouteListFragment.listView.setItemChecked(i, false);
                            }
                        } else {
                            RouteListFragment.selectedIds.clear();
                            for (int i = 0; i < RouteListFragment.adapter.getCount(); i++) {
                                RouteListFragment.selectedIds.add(i);
                            }
                            for (int i = 0; i < RouteListFragment.listView.getAdapter().getCount(); i++) {
                                RouteListFragment.listView.setItemChecked(i, true);
                            }
                        }
                        // Shows selected over total rows, such as 10/10 after selecting all, and
                        // only when the fragment has a title view.
                        if ((((RouteListFragment)owner.target).titleView) != null) {
                            ((RouteListFragment)owner.target).titleView.setText(
                                    RouteListFragment.selectedIds.size() + "/" +
                                            RouteListFragment.listView.getCount());
                        }
                        RouteListFragment.adapter.notifyDataSetChanged();
                }
            }
        }
