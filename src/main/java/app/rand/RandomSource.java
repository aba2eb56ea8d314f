package app.rand;

import platform.PlatformSupport;

public abstract class RandomSource {
	public abstract int nextInt();

	/**
	 * This is created before source is assigned, but it only reads source when nextInt runs.
	 */
	public static final DefaultRandomSource defaultSource = new DefaultRandomSource();

	public static final RandomSource source = PlatformSupport.implementation.createDelegate();
}
