/*
 * Thread-local slot that gives each thread a new java.util.Random on first use.
 */
package app.rand;

import java.util.Random;

public final class RandomThreadLocal extends ThreadLocal {
	public final Object initialValue() {
		return new Random();
	}
}
