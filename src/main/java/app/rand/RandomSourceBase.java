/*
 * Random source whose nextInt draws from whatever Random getRandom returns.
 */
package app.rand;

import java.util.Random;

public abstract class RandomSourceBase extends RandomSource {
	public abstract Random getRandom();

	public final int nextInt() {
		return getRandom().nextInt();
	}
}
