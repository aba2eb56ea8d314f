/*
 * Handles a click in a dialog, with the mode fixed at construction picking the action. Mode 3
 * stores the chosen map language in the default shared preferences under MapPrefs.key and leaves
 * the dialog open. Every other listed mode dismisses or cancels the dialog, and an unlisted mode
 * does nothing.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import de.dortetia.aftrack.prefs.MapPrefs;

import app.track.MapManager;

import app.ui2.MapLayoutDialog;

public final class MapLanguageClickListener implements DialogInterface.OnClickListener
{
	public final int mode;

	public MapLanguageClickListener( final int mode )
	{
		super();
		this.mode = mode;
	}

	@Override
	public final void onClick( final DialogInterface dialog, final int which )
	{
		switch( mode )
		{
		case 0:
			dialog.dismiss();
			break;
		case 1:
			dialog.dismiss(); 
			break;
		case 2:
			dialog.dismiss(); 
			break;
		case 3:
			// The first entry stands for no language
			String chosenLanguage = null;
			// Entry 0 stores null; entry n stores MapManager.extensions[n - 1], so which 2 gives
			// extensions[1].
			if( which > 0 )
				chosenLanguage = MapManager.extensions[ which - 1 ];
			final Activity activity = MapLayoutDialog.activity;
			final String key = MapPrefs.key;
			PreferenceManager.getDefaultSharedPreferences( activity ).edit().putString( key, chosenLanguage ).apply();
			break;
		case 4:
			dialog.dismiss();
			break;
		case 5:
			dialog.cancel();
			break;
		case 6:
			dialog.dismiss();
			break;
		case 7:
			dialog.cancel();
			break;
		}
	}
}
