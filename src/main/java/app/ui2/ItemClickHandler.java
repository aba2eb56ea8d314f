/*
 * Maps a clicked row back to its style layer, checks the row and records the layer's id in
 * MapLayoutDialog.greeting.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {

    public final Map items;
    public final String selected;
    public final ListView listView;

    /**
     * The style menu's layers keep a fixed iteration order, which the position count below depends on.
     */
    public ItemClickHandler(Map items, String selected, ListView listView) {
        this.items = items;
        this.selected = selected;
        this.listView = listView;
    }

    @Override public final void onItemClick(AdapterView parent, View view, int position, long id) {
        int n = 0;
        for (Iterator it = items.values().iterator(); it.hasNext(); ) {
            XmlRenderThemeStyleLayer ci = (XmlRenderThemeStyleLayer) it.next();
            if (!ci.isVisible())
                continue;
            // Rows exist only for visible layers, so position counts visible ones: with A hidden
            // and B and C visible, position 1 is C.
            if (n++ != position)
                continue;

            // Clicking the layer that is already selected changes nothing.
            if (!ci.getId().equals(selected)) {
                listView.setItemChecked(position, true);
                MapLayoutDialog.greeting = ci.getId();
            }
            // Stops at the matching row whether or not it changed the selection.
            break;
        }
    }
}
