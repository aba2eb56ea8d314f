package app.thread;

/**
 * Thread priorities for the map's worker threads, as values for {@link Thread#setPriority(int)}.
 */
public enum ThreadPriority {
	/** Halfway between normal and maximum priority. */
	ABOVE_NORMAL((Thread.NORM_PRIORITY + Thread.MAX_PRIORITY) / 2);

	public final int value;

	ThreadPriority(int value) {
		this.value = value;
	}
}
