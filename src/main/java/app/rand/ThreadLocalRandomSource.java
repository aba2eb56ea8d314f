/*
 * Random source that draws from a per-thread Random, so each thread uses its own generator.
 */
package app.rand;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSourceBase {
	public final RandomThreadLocal storage = new RandomThreadLocal();

	public final Random getRandom() {
		return (Random) storage.get();
	}
}
