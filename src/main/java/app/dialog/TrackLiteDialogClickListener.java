package app.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.AFTrack_lite;

/**
 * Listener for a click event on a button in a dialog of the lite version.
 *
 */
public final class TrackLiteDialogClickListener implements DialogInterface.OnClickListener {

	public final int action;
	public final AFTrack_lite activity;
	
	/**
	 * 
	 * @param activity
	 * @param action the action code
	 */
	public TrackLiteDialogClickListener(final AFTrack_lite activity, final int action) {
		this.action = action;
		this.activity = activity;
	}
	
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {

		boolean finished = false;
		
		switch(action) {
		// Unknown action codes fall through to case 1 and start the main app.
		default:
		case 1:
			dialog.cancel();
			activity.startActivity(new Intent(activity, AFTrack.class));//start the main app
			finished=true;
			break;
		case 0:
			//open market
			final Intent intent = new Intent(Intent.ACTION_VIEW);
    		// The market scheme needs a store app; without one startActivity throws
    		// ActivityNotFoundException.
    		intent.setData(Uri.parse("market://details?id=org.example.aftrack"));
    		try {
    			activity.startActivity(intent);
    		} catch (final ActivityNotFoundException e) {
    			// no store app installed; nothing to open
    		}
    		finished=true;
			break;
		case 2:
			//uninstall the lite version
			final Uri packageUri = Uri.parse("package:org.example.aftrack.lite");//the full package name
			final Intent uninstallIntent =
			    new Intent(Intent.ACTION_DELETE, packageUri);
			activity.startActivity(uninstallIntent);
			finished = true;
			break;
		}

		//terminate launching intent
		if(finished) {
			// Every branch sets finished, so the lite activity always closes after a click.
			activity.finish();
		}
	}

}
