/*
 * Handles the three buttons on a map group row, with the action code choosing the path. It can
 * open the store page, show an info dialog, or report a delete. Download and delete do no work
 * here: they put the item's fields as extras into the hosting activity's own intent, set that
 * intent as the RESULT_OK result, and finish the activity, so the caller learns what to do from
 * the returned result. Each of these paths casts the adapter's context to Activity, so the context
 * must be one.
 */
package mapplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import de.dortetia.aftrack.lite.R;

import app.ui.DialogActionListener;

public final class ListActionListener implements View.OnClickListener {
    // 0 = install or download, 1 = show info, anything else = delete
    public final int action;
    /**
     * Shared adapter, used only to reach its context.
     */
    public final MapPluginAdapter adapter;
    public final MapItem item;

    public ListActionListener(MapPluginAdapter adapter, MapItem item, int action) {
        this.action = action;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        MapItem mapItem = this.item;
        switch (this.action) {
            case 0:
                try {
                    int state = mapItem.state;
                    String download = mapItem.downloadUrl;
                    try {
                        // In state 1 the download field is used as the store package id, and
                        // finish still runs afterwards, closing the list.
                        if (state == 1) {
                            adapter.context.startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + download)));
                        }
                        if (item.state == 2) {
                            Intent intent = ((Activity) adapter.context).getIntent();
                            intent.putExtra("map_download", download);
                            intent.putExtra("map_id", item.mapname);
                            intent.putExtra("map_copy", item.copyright);
                            intent.putExtra("map_lat", item.latitude);
                            intent.putExtra("map_lon", item.longitude);
                            intent.putExtra("map_zoom", 7);
                            ((Activity) adapter.context).setResult(Activity.RESULT_OK, intent);
                        }
                        ((Activity) adapter.context).finish();
                        return;
                    } catch (Exception e) {
                        // If startActivity throws, the exception is printed, a short message is
                        // shown and finish is skipped, so the list stays open.
                        e.printStackTrace();
                        Toast.makeText(adapter.context, "Could not open the market app.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 1:
                // The dialog's single button hands this listener to DialogActionListener together
                // with code 18.
                new AlertDialog.Builder(adapter.context)
                        .setTitle("Info")
                        .setMessage("")
                        .setPositiveButton(android.R.string.yes, new DialogActionListener(18, this))
                        .setIcon(R.drawable.btn_info).show();
                return;
            default:
                // Only state 2 items report a delete; any other state closes the list without
                // setting a result.
                if (item.state == 2) {
                    Intent intent = ((Activity) adapter.context).getIntent();
                    intent.putExtra("map_delete", item.downloadUrl);
                    // Unlike the download path, map_id here carries the title rather than the map
                    // name.
                    intent.putExtra("map_id", item.title);
                    ((Activity) adapter.context).setResult(Activity.RESULT_OK, intent);
                }
                ((Activity) adapter.context).finish();
                return;
        }
    }
}
