package app.map2;

/**
 * What a full {@link BoundedQueue} does with a new element. A queue without a policy refuses it,
 * so a thread pool using the queue starts another thread or rejects the task.
 */
public enum QueueOverflowPolicy {
    /** The new element is refused. */
    REJECT,
    /** The oldest queued element is dropped to make room for the new one. */
    DISCARD_OLDEST
}
