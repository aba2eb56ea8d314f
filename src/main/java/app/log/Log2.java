package app.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * The app's logger over android.util.Log, plus the short messages shown to the user.
 * Info and debug output is written only while enabled is set; warnings and errors always.
 */
public final class Log2 {

	public static boolean enabled = true;

	private Log2() {
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		i(tag, msg);
	}

	public static void log(String tag, String msg) {
		i(tag, msg);
	}

	public static void t(String tag, String msg) {
		i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
	}

	public static void logError(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}

	public static void logException(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}

	public static void logStackTrace(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}

	/** Shows msg as a long toast; may be called from any thread. */
	public static void showMessage(final Context context, final String msg) {
		toast(context, msg, Toast.LENGTH_LONG);
	}

	public static void log(Context context, String msg) {
		showMessage(context, msg);
	}

	public static void warning(Context context, String msg) {
		warn("AFTrack", msg);
		showMessage(context, msg);
	}

	public static void showToast(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_SHORT);
	}

	/** Shows msg in a dialog with an OK button. */
	public static void showDialog(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	private static void toast(final Context context, final String msg, final int duration) {
		if (context == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		});
	}
}
