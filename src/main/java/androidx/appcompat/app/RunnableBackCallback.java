package androidx.appcompat.app;

import android.window.OnBackInvokedCallback;

/**
 * Back callback (API 33) that runs the given action when back is invoked.
 */
public final class RunnableBackCallback implements OnBackInvokedCallback {
	public final Runnable action;

	public RunnableBackCallback(Runnable action) {
		this.action = action;
	}

	@Override
	public void onBackInvoked() {
		action.run();
	}
}
