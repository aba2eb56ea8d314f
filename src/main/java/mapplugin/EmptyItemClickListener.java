/*
 * Item-click handler for adapter views that does nothing, for use where a listener must be
 * supplied but no action is wanted.
 */
package mapplugin;

import android.view.View;
import android.widget.AdapterView;

public final class EmptyItemClickListener implements AdapterView.OnItemClickListener {
    public EmptyItemClickListener() {
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
    }
}
