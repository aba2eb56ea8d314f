package app.util.queue;

import util.StringUtils;

import app.display2.Callback;
import app.display2.RenderConfig;

import java.util.LinkedList;

/**
 * Queue of pending tasks with a flag that waiting callers poll every 200 ms.
 */
public final class TaskQueue {

  public final LinkedList    slots    = new LinkedList();
  public final LinkedList    queue    = new LinkedList();
  public       boolean       signaled;

  public TaskQueue( Callback root, RenderConfig config ) {
  }

  /**
   * Waits until {@link #signal()} was called, checking every 200 ms.
   * While no slot is in use, the next queued task is handed on.
   */
  public final synchronized void awaitSignal() {
    try {
      do {
        // A queued task is handed on only while slots is empty.
        if( ! queue.isEmpty() && ( slots.size() < 1 ) ) {
          StringUtils.dispatch( queue.remove( 0 ) );
        }
        // wait releases the monitor so signal() can run, and the timeout caps each check at 200
        // ms.
        wait( 200 );
      } while( ! signaled );
      // Clears the flag so the next call waits for a fresh signal.
      signaled = false;
    } catch( Throwable thrown ) {
      throw sneakyThrow( thrown );
    }
  }

  public final synchronized void signal() {
    signaled = true;
    wakeWaiters();
  }

  public final synchronized void wakeWaiters() {
    notifyAll();
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
    throw (T) thrown;
  }

}
