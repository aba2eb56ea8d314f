package app.map2;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Work queue of limited size for the tile thread pools. When it is full, the overflow policy
 * decides; without one the element is refused.
 */
public final class BoundedQueue<E> extends LinkedBlockingQueue<E> {
    public static final int CAPACITY = 128;

    public final QueueOverflowPolicy policy;

    public BoundedQueue() {
        this(null);
    }

    /**
     * @param policy a {@link QueueOverflowPolicy}, or null to refuse elements while full
     */
    public BoundedQueue(Object policy) {
        super(CAPACITY);
        this.policy = (QueueOverflowPolicy) policy;
    }

    @Override
    public boolean offer(E element) {
        if (super.offer(element)) {
            return true;
        }
        if (policy != QueueOverflowPolicy.DISCARD_OLDEST) {
            return false;
        }
        poll();
        return super.offer(element);
    }
}
