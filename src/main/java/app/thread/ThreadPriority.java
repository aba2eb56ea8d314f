package app.thread;

/**
 * Thread priorities by name, with their java.lang.Thread value.
 */
public enum ThreadPriority {
    ABOVE_NORMAL((Thread.NORM_PRIORITY + Thread.MAX_PRIORITY) / 2);

    public final int value;

    ThreadPriority(int value) {
        this.value = value;
    }
}
