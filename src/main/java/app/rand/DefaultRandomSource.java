/*
 * Random source that forwards every nextInt call to RandomSource.source.
 */
package app.rand;

import java.io.Serializable;

public final class DefaultRandomSource extends RandomSource implements Serializable {
	public final int nextInt() {
		return RandomSource.source.nextInt();
	}
}
