package layers;

import android.graphics.Bitmap;
import android.os.Messenger;

import java.util.ArrayList;

import app.map2.RequestQueue;
import app.tilecache.Tile;

/**
 * Owner of a stack of tile layers: it holds the layers and the render queue, and its messenger
 * receives the tiles the layers have loaded.
 */
public interface LayerHost {

	void onStart();

	Bitmap getTile(Tile tile);

	RequestQueue getTileQueue();

	ArrayList getLayers();

	Messenger getMessenger();

	void onTileDone(Tile tile);
}
