package androidx.core.graphics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The app's receiver registration with an export flag (API 33).
 */
public final class ReceiverCompat {

	private ReceiverCompat() {
	}

	/** Registers a receiver of system broadcasts; it is not exported to other apps. */
	public static Intent registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
}
