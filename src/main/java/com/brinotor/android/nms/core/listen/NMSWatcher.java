package com.brinotor.android.nms.core.listen;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Generic listener registry. Events are sent to each listener by an EXECUTOR that knows how to
 * unpack the payload. notifyChanged wraps the executor and data in a NotifyThread, then runs it in
 * place on the main thread or posts it to the main looper from any other thread.
 */
public class NMSWatcher<INTERFACE extends NMSWatcher.NMSAbstractListener, EXECUTOR extends Executor> {

    public interface NMSAbstractListener {}

    private CopyOnWriteArrayList<INTERFACE> listeners = new CopyOnWriteArrayList<INTERFACE>();
    /**
     * Created with the main looper, so posted notifications always run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Despite its name, this is a Runnable and starts no thread.
     */
    public class NotifyThread implements Runnable {

        final EXECUTOR executor;
        final Object inData;

        public NotifyThread(EXECUTOR exe, Object inData) {
            this.executor = exe;
            this.inData	= inData;
        }

        @Override
        public void run() {

            // Iterates over a copy-on-write snapshot, so listeners added or removed during
            // dispatch do not affect this pass.
            for (INTERFACE listener : listeners) {
                executor.processEvent(listener, inData);
            }
        }
    }

    public void addListener(INTERFACE l) {
        NMSListenerListOwner.addListenerToList(listeners, l);
    }

    public void notifyChanged(EXECUTOR exe, Object inData) {
        Runnable r = new NotifyThread(exe, inData);
        // From a background thread, delivery is asynchronous, so inData must not be changed after
        // this call.
        if (Looper.myLooper() != Looper.getMainLooper()){
            mHandler.post(r);
        }
        else {
            r.run();
        }
    }

    public void removeListener(INTERFACE l) {
        NMSListenerListOwner.removeListenerFromList(listeners, l);
    }
}
