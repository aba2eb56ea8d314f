package app.rand;

import platform.PlatformSupport;

public abstract class RandomSource {
	public abstract int nextInt2();

	/**
	 * This is created before source is assigned, but it only reads source when nextInt2 runs.
	 */
	public static final DefaultRandomSource defaultSource = new DefaultRandomSource();

	public static final RandomSource source = PlatformSupport.implementation.createDelegate();
}
