package app.ui2;

import android.app.Activity;
import android.app.Dialog;

/*
Base class for dialogs; holds a static reference to the current activity.
 */
public abstract class BaseDialog extends Dialog {
	/**
	 * Static and shared by all dialogs; it keeps the activity referenced until replaced.
	 */
	public static Activity currentActivity;

	protected BaseDialog() {
		super(currentActivity);
	}
}
