package app.ui2;

import android.app.AlertDialog;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.track.RouteManager;
import de.dortetia.aftrack.lite.R;

/**
 * Buttons above the route list: kind 0 asks before deleting all routes, any other kind creates a
 * new empty route and selects it.
 */
public final class ActionClickListener7 implements View.OnClickListener {
    public final RouteListFragment owner;
    public final int kind;

    public ActionClickListener7(RouteListFragment owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                new AlertDialog.Builder(this.owner.getActivity()).setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle(R.string.delete_all_dialog)
                        .setPositiveButton(R.string.yes, new ConfirmDialogListener(this.owner, 0))
                        .setNegativeButton(R.string.no, null).show();
                return;
            default:
                // Named like the routes drawn on the map: 'R' and the creation minute.
                RouteManager.createRoute(new SimpleDateFormat("'R'yyMMddHHmm").format(new Date(System.currentTimeMillis())));
                RouteListFragment.selectedId = RouteManager.lastRouteSelection;
                if (RouteListFragment.adapter != null) {
                    RouteListFragment.adapter.notifyDataSetChanged();
                }
                if (RouteListFragment.listView != null && RouteListFragment.selectedId != -1) {
                    RouteListFragment.listView.setSelection((int) RouteListFragment.selectedId);
                    RouteListFragment.listView.setItemChecked((int) RouteListFragment.selectedId, true);
                }
        }
    }
}
