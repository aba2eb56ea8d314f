/*
 * Receives tile-loader replies for a TileMapOverlay and dispatches on the kind field, then on
 * msg.what. For kind 0, what 1 puts a loaded tile back into the overlay's tiles if its sourceName
 * is awaited in requestedKeys and notifies the overlay's callbackHandler. what 2 asks the loader
 * for that tile again.
 */
package app.map4;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import app.tilecache.Tile;

public final class TileMessageHandler extends Handler {
            public final Object owner;
            public final int kind;

        public TileMessageHandler(int kind, Object owner) {
            super();
            this.kind = kind;
            this.owner = owner;
        }


        @Override
        public final void handleMessage(Message msg) {
            switch(this.kind) {
                case 0: {
                    TileMapOverlay tileMapOverlay = (TileMapOverlay)this.owner;
                    switch (msg.what) {
                        case 1: {
                            // Locks the tile object while reading it and updating the overlay; a
                            // tile whose key is not awaited, for example after loadTiles cleared
                            // the set, is ignored.
                            synchronized (msg.obj) {
                                final Point t = new Point(((Tile) msg.obj).x, ((Tile) msg.obj).y);
                                if (tileMapOverlay.requestedKeys.contains(((Tile) msg.obj).sourceName)) {
                                    tileMapOverlay.requestedKeys.remove(((Tile) msg.obj).sourceName);
                                    tileMapOverlay.tiles.add((Tile) msg.obj);

                                    Message message = new Message();
                                    message.what = 1000;
                                    message.arg1 = t.x;
                                    message.arg2 = t.y;
                                    // handleMessage is called directly, so the callback runs at
                                    // once on this handler's thread instead of being queued.
                                    tileMapOverlay.callbackHandler.handleMessage(message);
                                }
                                break;
                            }
                        }
                        case 2: {
                            tileMapOverlay.tileLoader.requestTile(((Tile) msg.obj).zoom,
                                    ((Tile) msg.obj).x, ((Tile) msg.obj).y, 1);
                            break;
                        }
                    }
                }
            }
        }
    }
