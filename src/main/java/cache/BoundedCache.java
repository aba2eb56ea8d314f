/*
 * Abstract LruCache that passes its entry limit straight to the parent.
 */
package cache;

public abstract class BoundedCache extends LruCache {
	public BoundedCache(int maxEntries) {
		super(maxEntries);
	}
}
