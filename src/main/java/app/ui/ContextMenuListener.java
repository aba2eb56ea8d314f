package app.ui;

import android.view.ContextMenu;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public final class ContextMenuListener implements View.OnCreateContextMenuListener {
    public final AFTrack activity;

    public ContextMenuListener(final AFTrack activity) {
        this.activity = activity;
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        final AFTrack activity = this.activity;
        // menuResId must be set before the menu opens; the drawer's action 0 sets it to tool_menu.
        activity.getMenuInflater().inflate(activity.menuResId, menu);
        final int menuResId = activity.menuResId;
        if (menuResId != R.menu.goto_menu && menuResId != R.menu.getwpt_menu) {
            if (menuResId == R.menu.tool_menu) {
                activity.prepareTodoMenu(menu);
                return;
            }
            int headerTitle;
            if (menuResId == R.menu.route_menu) {
                headerTitle = R.string.menu_title_route;
            }
            else {
                headerTitle = R.string.menu_title_dock;
            }
            menu.setHeaderTitle(headerTitle);
            return;
        }
        menu.setHeaderTitle(R.string.menu_title_todo);
    }
}
