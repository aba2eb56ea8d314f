/*
 * Broadcasts completion to OnCompleteListeners through a static NMSWatcher. Each onCompleteEvent
 * wraps an optional target listener in a CompleteEvent. CompleteExecutor then calls onComplete on
 * every listener when the target is null, or only on the listener that is that same reference.
 */
package com.brinotor.android.nms.core.listen;

import android.util.Log;

import com.brinotor.android.nms.NMSGeoObject.OnCompleteListener;
import com.brinotor.android.nms.core.listen.NMSWatcher.NMSAbstractListener;

public class NMSGeoObjectWatcher {
	public interface OnCompleteFilterListener extends NMSAbstractListener{
		public void onComplete(long filler);
	}

	public static class CompleteEvent {
		public CompleteEvent (OnCompleteListener l) {
			this.l = l;
		}
		public OnCompleteListener l;
	}

	public static class CompleteExecutor extends Executor {
		@Override
		public void processEvent(NMSAbstractListener listener, Object data) {
			// The local named exception holds the event's target listener, not an error.
			OnCompleteListener exception = ((CompleteEvent) data).l;

			// Target by reference. With listeners A and B and onCompleteEvent(A), only A is
			// called; with onCompleteEvent(), both are.
			if ((exception == null) || (exception == listener)) {
				Log.i("NMSGeoObjectWatcher", "onComplete()");
				((OnCompleteListener) listener).onComplete();
			}
		}
	}

	private static NMSWatcher<OnCompleteListener, CompleteExecutor> completeWatcher = new NMSWatcher<OnCompleteListener, CompleteExecutor>();
	private static CompleteExecutor cExecutor = new CompleteExecutor();

	public static void onCompleteEvent () {
		completeWatcher.notifyChanged(cExecutor, new CompleteEvent(null));
	}

	public static void onCompleteEvent (OnCompleteListener l) {
		completeWatcher.notifyChanged(cExecutor, new CompleteEvent(l));
	}

	public static void addListener(OnCompleteListener l) {
		completeWatcher.addListener(l);
	}

	public static void removeListener(OnCompleteListener l) {
		completeWatcher.removeListener(l);
	}
}
