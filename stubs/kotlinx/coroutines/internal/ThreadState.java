// Stand-in for kotlinx.coroutines.internal.ThreadState (kotlinx-coroutines-core, private to its
// ThreadContext.kt): the saved thread-context elements of a coroutine context, one slot per element.
package kotlinx.coroutines.internal;

import kotlin.coroutines.CoroutineContext;

public final class ThreadState {
    public final CoroutineContext context;
    public final Object[] elements;

    public ThreadState(CoroutineContext context, int n) {
        this.context = context;
        this.elements = new Object[n];
    }
}
