package app.map2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Messenger;
import android.os.RemoteException;

import app.log.Log2;
import app.tilecache.Tile;

/**
 * Loads one tile from one layer of a {@link MapView2}. The base layer gives the tile its bitmap,
 * an overlay layer is drawn over it. The tile then goes to the view's handler (message 1) and on
 * to the next overlay that covers it.
 */
public final class TileTask implements Runnable {
    public final MapView2 host;
    public final int layer;
    public final Tile tile;
    public final double order;

    public TileTask(MapView2 host, int layer, Tile tile, double order) {
        this.host = host;
        this.layer = layer;
        this.tile = tile;
        this.order = order;
    }

    @Override
    public void run() {
        TileLoader loader;
        synchronized (host.layers) {
            if (layer >= host.layers.size()) {
                return;
            }
            loader = (TileLoader) host.layers.get(layer);
        }
        Bitmap bitmap = loader.getTileBitmap(tile, order);
        synchronized (tile) {
            if (layer == 0 || tile.bitmap == null) {
                tile.setBitmap(bitmap);
            } else if (bitmap != null) {
                Bitmap base = tile.bitmap.isMutable() ? tile.bitmap : tile.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(base).drawBitmap(bitmap, null, new Rect(0, 0, base.getWidth(), base.getHeight()), null);
                tile.setBitmap(base);
            }
        }
        Messenger messenger = host.messenger;
        if (messenger != null) {
            try {
                messenger.send(MapView2.createMessage(tile, 1));
            } catch (RemoteException e) {
                Log2.i("AFTrack-Lite", e.toString());
            }
        }
        // The base layer's tile is handed to the overlays that cover it, an overlay's tile to the
        // next of them; after the last one the tile is done (onTileReady would start it over).
        if (layer == 0 || (tile.listeners != null && !tile.listeners.isEmpty())) {
            host.onTileReady(tile);
        }
    }
}
