/*
 * Handles four buttons of the offline map list, chosen by kind. Kind 0 asks for confirmation and
 * leaves the clearing to a ClearSearchClickListener of kind 4. Kind 1 opens the fragment's file
 * picker, and kind 2 asks whether to add a mapset or a folder. Any other kind lists download
 * sources. Each follow-up listener receives this listener or the fragment to act on.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

import app.ui.MapDialogClickListener;
import util.TileMath;

public final class MapMenuClickListener2 implements View.OnClickListener {

    /** Identifiziert die konkrete Aktion: 0 = „alle löschen", 1 = „Datei", 2 = „Mapset", sonst „Download". */
    public final int kind;
    public final OfflineMapListFragment fragment;

    public MapMenuClickListener2(OfflineMapListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                int limit = OfflineMapListFragment.NONE;
                fragment.getClass();
                // The confirmation's yes button does the clearing; no just closes the dialog.
                new AlertDialog.Builder(fragment.getActivity())
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle(R.string.delete_all_dialog)
                        .setPositiveButton(R.string.yes, new ClearSearchClickListener(fragment, 4))
                        .setNegativeButton(R.string.no, null)
                        .show();
                break;
            case 1:
                // openFilePicker is static and takes the fragment explicitly.
                OfflineMapListFragment.openFilePicker(fragment);
                break;
            case 2:
                // All three buttons, cancel included, go to a FilePickerClickListener holding this
                // listener, with kind 0 for mapset, 1 for folder and 2 for cancel, so the listener
                // also sees a cancel.
                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                alertDialog.setTitle(R.string.mapset_title);
                alertDialog.setMessage(fragment.getActivity().getResources().getString(R.string.mapset_summary));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getActivity().getResources().getString(R.string.mapset_mapset),
                        new FilePickerClickListener(this, 0));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, fragment.getActivity().getResources().getString(R.string.mapset_folder),
                        new FilePickerClickListener(this, 1));

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getActivity().getResources().getString(R.string.cancel),
                        new FilePickerClickListener(this, 2));
                alertDialog.show();
                break;
            default:
                ArrayList pluginDownloads;
                // Installed map plugins are found by their intent category, and the list is handed
                // to the download listener.
                pluginDownloads = TileMath.queryPlugins(fragment.getActivity(), "aftrack.intent.category.MAP_PLUGIN");
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("Download");
                int size = pluginDownloads.size();
                AFTrack.getAppContext();
                // Both branches show the same nine sources with the same listener, so the plugin
                // count does not change the menu itself.
                if (size > 0) {
                    // The listener is told the clicked index, so reordering these entries changes
                    // which index each source reports.
                    CharSequence[] entries = {"Mapsforge Map Server", "OpenAndroMaps Server",
                            "AndroidMaps Server", "Freizeitkarte Server", "OpenMaps",
                            "OpenSeaMap", "NOAA nautical charts (Mapbox)", "Online Downloader",
                            "OpenFlightMaps (Mapbox)"

                    };
                    builder.setItems(entries, new MapDialogClickListener(1, fragment, pluginDownloads));
                } else
                    builder.setItems(new CharSequence[]{"Mapsforge Map Server",
                            "OpenAndroMaps Server", "AndroidMaps Server", "Freizeitkarte Server",
                            "OpenMaps", "OpenSeaMap", "NOAA nautical charts (Mapbox)",
                            "Online Downloader", "OpenFlightMaps (Mapbox)"},
                            new MapDialogClickListener(1, fragment, pluginDownloads));
                builder.create().show();
                break;
        }

    }
}
