package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.dortetia.aftrack.AFTrack;

import java.io.File;
import java.util.Objects;

import app.log.Log2;
import app.track.MapManager;
import app.tilecache.TileLoader;
import util.TileMath;

/**
 * One receiver class for three broadcasts, chosen by kind: storage changes, routing intents, and
 * package changes.
 */
public final class AFTrackEventReceiver extends BroadcastReceiver {

    public final int kind;
    public final AFTrack track;

    public AFTrackEventReceiver(AFTrack track, int kind) {
        super();
        this.kind = kind;
        this.track = track;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                try {
                    // The tile base path is reset before the storage check. Any failure, including
                    // missing intent data, is only logged as a warning.
                    TileLoader.useCacheDir(TileMath.getStorageDir(context).getAbsolutePath() + File.separator + "online" + File.separator);
                    Uri uri = intent.getData();
                    track.checkExternalStorage(uri.getPath());
                } catch (Exception e2) {
                    Log2.warn("AFTrack", "Storage e: " + e2.getLocalizedMessage());
                }
                break;
            case 1:
                track.handleRoutingIntent(intent);
                break;
            default:
                Objects.toString(intent);
                // The lists are emptied before reloading, so removed plugins disappear and
                // remaining ones are not listed twice.
                AFTrack.pluginList.clear();
                AFTrack.overlayPluginList.clear();
                AFTrack.sensorList.clear();
                track.loadPlugins();
                track.loadOverlayPlugins();
                track.refreshMenus();
                // Maps are checked for removal only when a package is fully removed.
                if (intent.getAction().contains("PACKAGE_FULLY_REMOVED")) {
                    MapManager.removeMissingMaps(track);
                    break;
                }
                break;
        }
    }
}
