/*
 * Fills a list's long-press context menu with one of four item sets, chosen by the kind value
 * given at construction: 0 for areas, 1 for offline maps, 2 for routes, and any other value for
 * tracks. Each builder reads the pressed row's adapter position from the menu info, titles the
 * menu with that entry's name, and adds items whose ids the owning fragment's selection handler
 * interprets. Area and route menus stay empty while followPosition is set. Track menus stay empty
 * while runTrack is set or the fragment is in multi-select mode.
 */
package app.ui2;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.engine.BRouterHelper;
import app.track.MapInfo;
import app.track.TrackStatistics;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public final class ContextMenuHandler implements View.OnCreateContextMenuListener
{
    /**
     * Picks the builder in onCreateContextMenu; fragment must be of the class that matches it, or
     * the cast there throws ClassCastException.
     */
    public final int kind;
    public final Fragment fragment;

    public ContextMenuHandler(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only 0, 1 and 2 are matched explicitly, so a kind of 3 or -1 both fall to the track-list
        // builder.
        switch (kind) {
            case 0:
                create(menu, v, menuInfo, (AreaListFragment) fragment);
                break;
            case 1:
                create(menu, v, menuInfo, (OfflineMapListFragment) fragment);
                break;
            case 2:
                create(menu, v, menuInfo, (RouteListFragment) fragment);
                break;
            default:
                create(menu, v, menuInfo, (TrackListFragment) fragment);
                break;
        }
    }

    private void create(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, AreaListFragment fragment) {
        if (!AFTrack.followPosition) {
            // The cast assumes the menu was opened on an AdapterView row, so info.position indexes
            // the fragment's adapter.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(((TrackStatistics) fragment.adapter.getItem(info.position)).trackName);
            // Every item uses order 0, so the menu shows them in the order these calls add them;
            // the ids are what the fragment switches on.
            menu.add(0, 2, 0, R.string.menu_edit);
            menu.add(0, 3, 0, R.string.menu_show);
            menu.add(0, 4, 0, R.string.menu_export);
            menu.add(0, 1, 0, R.string.menu_delete);
        }
    }

    private void create(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, RouteListFragment fragment) {
        if (!AFTrack.followPosition) {
            // In select mode the route menu gets no header and no items.
            if (!fragment.selectMode) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(((TrackStatistics) RouteListFragment.adapter.getItem(info.position)).trackName);
            menu.add(0, 9, 0, R.string.menu_startrouting);
            menu.add(0, 2, 0, R.string.menu_edit);
            menu.add(0, 3, 0, R.string.menu_show);
            menu.add(0, 4, 0, R.string.menu_showprofile);
            menu.add(0, 5, 0, R.string.menu_export);
            menu.add(0, 10, 0, R.string.menu_revers);
            menu.add(0, 13, 0, R.string.generate_hints);
            // Resampling is offered only when the routing-app version check passes for the host
            // activity; the remaining items follow it in every case.
            if (BRouterHelper.checkRoutingAppVersion(fragment.getActivity())) {
                menu.add(0, 11, 0, R.string.menu_resample);
            }
                menu.add(0, 14, 0, R.string.menu_clear_hints);
                menu.add(0, 12, 0, R.string.menu_showdesc);
                menu.add(0, 1, 0, R.string.menu_delete);
            }
        }
    }

    private void create(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, TrackListFragment fragment) {
        if (!AFTrack.runTrack) {
            if (!fragment.multiSelect) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                menu.setHeaderTitle(((TrackStatistics) fragment.adapter.getItem(info.position)).trackName);
                menu.add(0, 2, 0, R.string.menu_edit);
                menu.add(0, 3, 0, R.string.menu_show);
                menu.add(0, 4, 0, R.string.menu_showprofile);
                menu.add(0, 5, 0, R.string.menu_export);
                menu.add(0, 13, 0, R.string.menu_syncpicture);
                menu.add(0, 14, 0, R.string.menu_droppictures);
                menu.add(0, 1, 0, R.string.menu_delete);
            }
        }
    }

    private void create(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, OfflineMapListFragment fragment) {
        // Offline maps have no position-following or selection-mode guard, so their menu is always
        // built.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(((MapInfo) fragment.adapter.getItem(info.position)).title);
        menu.add(0, 2, 0, R.string.menu_edit);
        menu.add(0, 3, 0, R.string.menu_showmap);
        menu.add(0, 1, 0, R.string.menu_delete);

        // Calibration is offered only for raster image files. The path is lower-cased before
        // matching, so "/maps/Chart.PNG" becomes "/maps/chart.png", matches ".png", and adds the
        // calibrate item. The return after the first hit keeps it from being added twice.
        String[] extensions = ".png .jpg .bmp .tif .tiff".split(" ");
        String filePath = ((MapInfo) fragment.adapter.getItem(info.position)).path.toLowerCase();

        for (String ext : extensions) {
            if (filePath.endsWith(ext)) {
                menu.add(0, 4, 0, R.string.menu_calibrate);
                return;
            }
        }
    }
}
