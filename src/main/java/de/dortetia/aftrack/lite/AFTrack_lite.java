/*
 * Launch activity that shows one non-cancelable dialog, chosen by whether the package
 * de.dortetia.aftrack can be loaded. If it cannot, the dialog offers buy and later buttons;
 * otherwise it offers delete and start buttons. TrackLiteDialogClickListener receives the codes 0
 * to 3 to tell these choices apart.
 */
package de.dortetia.aftrack.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.dortetia.aftrack.AFTrack_App;

import app.elevation.MapAttributeParser;

import app.dialog.TrackLiteDialogClickListener;

public class AFTrack_lite extends Activity {

	/**
	 * Wraps the base context with resources for the app language chosen in AFTrack_App before
	 * anything else uses it.
	 */
	@Override
	public void attachBaseContext(Context paramContext) {
		super.attachBaseContext(MapAttributeParser.getLocaleResources( AFTrack_App.getAppLanguage(), paramContext));
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder;
		AlertDialog alertDialog;
		Context mContext = null;
		try {
			// createPackageContext throws NameNotFoundException when the package is not installed,
			// which leaves mContext null. The returned context is only tested for null.
			mContext = getApplicationContext().createPackageContext("de.dortetia.aftrack",
			           Context.CONTEXT_INCLUDE_CODE + Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle("AFTrack - Lite");
		builder.setIcon(R.drawable.icon);
		// Because the dialog cannot be cancelled, the user can only leave it through one of its
		// two buttons.
		builder.setCancelable(false);
		if (mContext == null){
			builder.setMessage(R.string.app_lite);
			builder.setPositiveButton(R.string.app_buy, new TrackLiteDialogClickListener(this,0));
			builder.setNegativeButton(R.string.app_later, new TrackLiteDialogClickListener(this,1));
		} else {
			builder.setMessage(R.string.app_lite_delete);
			builder.setPositiveButton(R.string.app_delete, new TrackLiteDialogClickListener(this,2));
			builder.setNegativeButton(R.string.app_start, new TrackLiteDialogClickListener(this,3));
		}
		alertDialog = builder.create();
		alertDialog.show();

    }
}
