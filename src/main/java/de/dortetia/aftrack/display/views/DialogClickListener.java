/*
 * Applies a choice from a selection dialog and stores it in the default SharedPreferences as text.
 * Mode 0 sets the owner's profile index and switches the dock to mode 2. Any other mode sets the
 * static position mode. Both modes redraw the owner afterwards.
 */
package de.dortetia.aftrack.display.views;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.settings.EditorApplyHelper;

public final  class DialogClickListener implements DialogInterface.OnClickListener {

	public final DockView owner;
	public final int mode;

	public DialogClickListener(DockView owner, int mode) {
		this.mode=mode;
		this.owner=owner;
	}
    	
	@Override
    public void onClick(DialogInterface dialog, int item) {

		switch(mode) {
		case 0:
			owner.profileMode = item;
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.context);
			SharedPreferences.Editor ed = prefs.edit();

		    // The item index is written as text, so item 3 is saved as "3" under
		    // "profileview_list".
		    ed.putString("profileview_list", Integer.toString(item));
		    EditorApplyHelper.applyOrCommit(ed);
	    	owner.setMode(2);
	    	owner.invalidate();
	    	break;
		default:
        	// positionMode is static, so the new value applies to every DockView, not only to the
        	// owner.
        	DockView.positionMode = item;
	    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.context);
			SharedPreferences.Editor ed1 = pref.edit();

		    ed1.putString("nonedockmode", Integer.toString(item));
		    EditorApplyHelper.applyOrCommit(ed1);
	    	owner.invalidate();
		}
    }
}
