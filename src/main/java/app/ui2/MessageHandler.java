/*
 * Reacts to messages in one of two ways fixed by mode at construction. Mode 0 handles map download
 * results for the OfflineMapListFragment passed as callbacks: it registers the finished file with
 * MapManager, rebuilds the fragment's list in its sort order, re-selects the default map or shows
 * a toast for other outcomes, and finally turns off keep-screen-on. Any other mode sends a network
 * request to the URI in extra with payload as its map. The types that extra and payload must have
 * therefore depend on mode.
 */
package app.ui2;

import android.content.ComponentCallbacks;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import coding.NetworkRequest2;

import app.paths.AppPaths;
import app.track.MapInfo;
import app.track.MapManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.util.online.traccar.TraccarService;

import util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

public final class MessageHandler extends Handler
{
    public final int mode;
    public final ComponentCallbacks callbacks;
    /**
     * In mode 0 a map file name (also shown in toasts); in other modes the target URI.
     */
    public final Object extra;
    /**
     * In mode 0 the downloaded File read for message code 2; in other modes the Map sent with the
     * request.
     */
    public final Object payload;

    public MessageHandler(final ComponentCallbacks callbacks, final Object extra, final Serializable serializable, final int mode) {
        this.mode = mode;
        this.callbacks = callbacks;
        this.extra = extra;
        this.payload = serializable;
    }

    @Override
    public final void handleMessage(final Message message) {
        switch (mode) {
            default: {
                final URI uri = (URI)extra;
                // A null URI makes every message a no-op in this mode.
                if (uri == null) {
                    return;
                }
                final TraccarService service = (TraccarService) callbacks;
                // payload is cast to Map without a check, so a non-Map payload throws
                // ClassCastException here.
                new NetworkRequest2(uri, new android.support.v4.media.session.AppDatabase(18, this), (Map) payload).connect();
                return;
            }
            case 0: {
                // Starts at -1 so the first increment gives 0, the adapter position of the first
                // entry; if the default map is the third entry, selectedIndex becomes 2.
                int index = -1;
                if (message.what == 4) {
                    // The path is the map directory followed directly by the file name in extra;
                    // if addFile returns false, code 4 shows no toast and only reaches the
                    // keep-screen-on step.
                    if (MapManager.addFile(StringUtils.builderOf(AppPaths.mapDir).append((String)extra).toString())) {
                        final OfflineMapListFragment offlineMapListFragment = (OfflineMapListFragment) callbacks;
                        offlineMapListFragment.mapEntries.clear();
                        offlineMapListFragment.mapEntries = MapManager.getSortedMaps(offlineMapListFragment.sortMode);
                        final long defaultMapId = MapManager.defaultMapId;
                        offlineMapListFragment.adapter.clear();
                        for (final MapInfo mapInfo : (ArrayList<MapInfo>) offlineMapListFragment.mapEntries) {
                            offlineMapListFragment.addEntry(mapInfo);
                            ++index;
                            // If no entry matches defaultMapId, selectedIndex keeps its previous
                            // value.
                            if (defaultMapId == mapInfo.id) {
                                offlineMapListFragment.selectedIndex = index;
                            }
                        }
                        offlineMapListFragment.adapter.notifyDataSetChanged();
                        try {
                            ((OfflineMapListFragment) callbacks).getListView().setSelection(((OfflineMapListFragment) callbacks).selectedIndex);
                            ((OfflineMapListFragment) callbacks).getListView().setItemChecked(((OfflineMapListFragment) callbacks).selectedIndex, true);
                        }
                        catch (IllegalStateException ex) {
                            // getListView throws IllegalStateException when the fragment has no
                            // content view; returning here also skips the keep-screen-on reset
                            // below.
                            return;
                        }
                    }
                }
                else if (message.what == 2 && MapManager.addFile(((File) payload).getAbsolutePath())) {
                    final OfflineMapListFragment offlineMapListFragment2 = (OfflineMapListFragment) callbacks;
                    offlineMapListFragment2.mapEntries.clear();
                    offlineMapListFragment2.mapEntries = MapManager.getSortedMaps(offlineMapListFragment2.sortMode);
                    final long defaultMapId = MapManager.defaultMapId;
                    offlineMapListFragment2.adapter.clear();
                    for (final MapInfo mapInfo2 : (ArrayList<MapInfo>) offlineMapListFragment2.mapEntries) {
                        offlineMapListFragment2.addEntry(mapInfo2);
                        ++index;
                        if (defaultMapId == mapInfo2.id) {
                            offlineMapListFragment2.selectedIndex = index;
                        }
                    }
                    offlineMapListFragment2.adapter.notifyDataSetChanged();
                    try {
                        ((OfflineMapListFragment) callbacks).getListView().setSelection(((OfflineMapListFragment) callbacks).selectedIndex);
                        ((OfflineMapListFragment) callbacks).getListView().setItemChecked(((OfflineMapListFragment) callbacks).selectedIndex, true);
                    }
                    catch (IllegalStateException ex2) {
                        return;
                    }
                }
                else {
                    // Codes: 3 canceled, 2 download whose file was not added, 1 no space, and any
                    // other value, including 0, an error.
                    if (message.what == 3) {
                        Toast.makeText(AFTrack.getContext(), "Download canceled " + (String)extra, Toast.LENGTH_LONG).show();
                    }
                    else if (message.what == 2) {
                        Toast.makeText(AFTrack.getContext(), "Download " + (String)extra, Toast.LENGTH_LONG).show();
                    }
                    else if (message.what == 1) {
                        Toast.makeText(AFTrack.getContext(), R.string.no_space, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(AFTrack.getContext(), "Error download " + (String)extra, Toast.LENGTH_LONG).show();
                    }
                }
                // Reached after every branch except the two early returns; a failure here is only
                // printed.
                try {
                    ((OfflineMapListFragment) callbacks).getListView().setKeepScreenOn(false);
                }
                catch (Exception ex3) {
                    ex3.printStackTrace();
                }
            }
        }
    }
}
