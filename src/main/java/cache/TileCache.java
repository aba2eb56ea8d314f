package cache;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import app.ui.TaskRunnable;

/**
 * Index of the tile files kept below root as "zoom/x/y.tile". The entries are keyed by their
 * relative path without the extension and held in an LRU map of the given capacity. The
 * directory is indexed once, on a thread of its own, when the cache is built.
 */
public class TileCache {
	public static final Logger logger = Logger.getLogger(TileCache.class.getName());

	public final File root;
	public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public final LruCache cache;

	public TileCache(int capacity, File root) {
		this.root = root;
		this.cache = new LruCache(capacity);
		new Thread(new TaskRunnable(this)).start();
	}
}
