// Stand-in for the chart SDK's Executor (com.brinotor.android.nms.core.listen), outside code that is not
// available: hands one event to one listener of an NMSWatcher.
package com.brinotor.android.nms.core.listen;

public abstract class Executor {
    public abstract void processEvent(NMSWatcher.NMSAbstractListener listener, Object data);
}
