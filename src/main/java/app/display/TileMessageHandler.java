/*
 * Handles messages for one PluginTileMap. Code 3 makes each child map request its tiles. Code 1
 * delivers a tile: it is accepted only if its sourceId is still in loadedKeys and it has a bitmap,
 * and is then queued and forwarded to the parent's messenger as code 3. Codes 2 and -1 move the
 * key from loadedKeys to pendingKeys.
 */
package app.display;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.concurrent.CopyOnWriteArrayList;

import app.tilecache.Tile;

public final class TileMessageHandler extends Handler {
  public final PluginTileMap owner;
  public int messageCount;

  public TileMessageHandler(final PluginTileMap owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void handleMessage(final Message message) {
    switch (message.what) {
      case 3: {
        for (final PluginTileMap child : (CopyOnWriteArrayList<PluginTileMap>) this.owner.children) {
          child.requestTiles();
        }
        break;
      }
      case 1: {
        synchronized (message.obj) {
          final Point point = new Point(((Tile) message.obj).x, ((Tile) message.obj).y);
          // A tile whose key is no longer in loadedKeys is ignored, so a late second reply has no
          // effect. The key is removed even when the bitmap is null, which ends the wait without
          // queueing anything.
          if (this.owner.loadedKeys.contains(((Tile) message.obj).sourceId)) {
            this.owner.loadedKeys.remove(((Tile) message.obj).sourceId);
            if (((Tile) message.obj).bitmap == null) {
              break;
            }
            this.owner.tileQueue.add((Tile) message.obj);
            // The new tile is appended at the end, so the queue is marked as needing a sort.
            this.owner.isSorted = false;
            final Message update = new Message();
            update.what = 3;
            update.obj = message.obj;
            try {
              this.owner.parent.messenger.send(update);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
        }
        break;
      }
      case 2:
      case -1: {
        ++this.messageCount;
        if (this.owner.loadedKeys.contains(((Tile) message.obj).sourceId)) {
          this.owner.loadedKeys.remove(((Tile) message.obj).sourceId);
        }
        this.owner.pendingKeys.add(((Tile) message.obj).sourceId);
        // The 100th, 200th and later multiples of such messages set isRemoved. messageCount is
        // never reset here.
        if (this.messageCount % 100 == 0) {
          this.owner.isRemoved = true;
        }
        break;
      }
    }
  }
}
