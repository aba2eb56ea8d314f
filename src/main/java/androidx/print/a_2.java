package androidx.print;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

/**
 * The app's permission calls (API 23).
 */
public final class a_2 {

	private a_2() {
	}

	/** Storage write permission: PERMISSION_GRANTED (0) or PERMISSION_DENIED. */
	public static int a(Context context) {
		return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Phone state permission: PERMISSION_GRANTED (0) or PERMISSION_DENIED. */
	public static int c(Activity activity) {
		return activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
	}

	/** Requests the permissions from the map list (request code 101). */
	public static void w(Activity activity, String[] permissions) {
		activity.requestPermissions(permissions, 101);
	}

	/** Requests the permissions from the main activity (request code 100). */
	public static void x(Activity activity, String[] permissions) {
		activity.requestPermissions(permissions, 100);
	}
}
