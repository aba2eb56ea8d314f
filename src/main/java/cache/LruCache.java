/*
 * A LinkedHashMap in access order that drops its least recently used entry once it holds more than
 * capacity entries.
 */
package cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap {
	public final int capacity;

	public LruCache(int capacity) {
		super(initialCapacity(capacity), 0.6f, true);

		this.capacity = capacity;
	}

	// rejects negative capacities before the map is sized
	private static int initialCapacity(int capacity) {
		if (capacity < 0)
			throw new IllegalArgumentException("capacity must not be negative: "
					+ capacity);

		// Capacity 100 asks for an initial size of 168.
		return (int) (capacity / 0.6f) + 2;
	}

	@Override
	public boolean removeEldestEntry(Map.Entry entry) {
		return size() > capacity;
	}

}
