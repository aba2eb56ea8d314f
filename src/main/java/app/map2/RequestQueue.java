/*
 * A priority queue presized to 128, plus a stopped flag; clear and stop lock on this object.
 */
package app.map2;

import java.util.PriorityQueue;

public final class RequestQueue {
    public PriorityQueue queue = new PriorityQueue(128);
    public boolean stopped;

    public final synchronized void clear() {
        this.queue.clear();
    }

    public final synchronized void stop() {
        this.stopped = true;
    }
}
