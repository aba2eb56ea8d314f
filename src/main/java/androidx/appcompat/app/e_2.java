package androidx.appcompat.app;

import android.window.OnBackInvokedCallback;

/**
 * Back callback (API 33) that runs the given action when back is invoked.
 */
public final class e_2 implements OnBackInvokedCallback {
	public final Runnable action;

	public e_2(Runnable action) {
		this.action = action;
	}

	@Override
	public void onBackInvoked() {
		action.run();
	}
}
