/*
 * Handles checkbox taps in two multi-choice dialogs and saves each choice to preferences. Type 0
 * picks one map overlay: checking item n selects overlay n on the map layer and in the saved
 * setting, and unchecking sets the selection to -1. Any other type toggles a layer's visibility by
 * item index, where routes (0) and single route (1) exclude each other, as do areas (4) and single
 * area (5). Every tap closes the dialog, so each opening makes one change.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;

import app.track.MapManager;
import app.elevation.MapAttributeParser;
import app.settings.EditorApplyHelper;
import app.files.FileUtils;

public final class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener
{
    /**
     * 0 selects the overlay dialog; every other value selects the layer visibility dialog.
     */
    public final int type;
    
    public MultiChoiceClickListener(final int type) {
        this.type = type;
    }
	
	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		switch(this.type)
		{
		case 0:
			if(!isChecked)
			{
				// Unchecking passes -1 to the manager, the map layer and the saved setting, so no
				// overlay is selected anywhere.
				MapManager.selectOverlay(-1);
				AFTrack.mapFragment.overlayLayer.setOverlaySelection(-1);
				FileUtils.setOverlaySelection(AFTrack.getAppContext(), -1);
				AFTrack.refreshMapView();
			}
			else
			{
				// Checking saves the index which, so tapping item 2 selects overlay 2;
				// MapManager.selectOverlay is not called in this branch.
				AFTrack.mapFragment.overlayLayer.setOverlaySelection(which);
				AFTrack.refreshMapView();
				FileUtils.setOverlaySelection(AFTrack.getAppContext(), which);
			}
			// Closing here means a second overlay cannot be checked in the same opening.
			dialog.cancel();
            break;
        default:
            switch (which) {
                case 0: {
                    if (!isChecked) {
                        FileUtils.setRoutesVisible(AFTrack.getAppContext(), false);
                        break;
                    }
                    // Showing all routes turns single-route display off, and case 1 does the
                    // reverse, so at most one of the two is left on.
                    FileUtils.setRoutesVisible(AFTrack.getAppContext(), true);
                    FileUtils.setRouteSingleVisible(AFTrack.getAppContext(), false);
                    break;
                }
                case 1: {
                    if (!isChecked) {
                        FileUtils.setRouteSingleVisible(AFTrack.getAppContext(), false);
                        break;
                    }
                    FileUtils.setRouteSingleVisible(AFTrack.getAppContext(), true);
                    FileUtils.setRoutesVisible(AFTrack.getAppContext(), false);
                    break;
                }
                case 2: {
                    if (!isChecked) {
                        FileUtils.setTracksVisible(AFTrack.getAppContext(), false);
                        break;
                    }
                    FileUtils.setTracksVisible(AFTrack.getAppContext(), true);
                    break;
                }
                case 3: {
                    if (!isChecked) {
                        FileUtils.setWaypointsVisible(AFTrack.getAppContext(), false);
                        break;
                    }
                    FileUtils.setWaypointsVisible(AFTrack.getAppContext(), true);
                    break;
                }
                case 4: {
                    if (!isChecked) {
                        FileUtils.setAreasVisible(AFTrack.getAppContext(), false);
                        break;
                    }
                    // Checking areas clears the single-area flag, and case 5 clears areas, the
                    // same pairing as for routes.
                    FileUtils.setAreasVisible(AFTrack.getAppContext(), true);
                    MapAttributeParser.saveBooleanPreference(AFTrack.getAppContext(), "areasinglevisible", false);
                    break;
                }
                case 5: {
                    if (!isChecked) {
                        MapAttributeParser.saveBooleanPreference(AFTrack.getAppContext(), "areasinglevisible", false);
                        break;
                    }
                    // Writes the same key that saveBooleanPreference writes for false, here
                    // through an editor finished by applyOrCommit.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                    editor.putBoolean("areasinglevisible", true);
                    EditorApplyHelper.applyOrCommit(editor);
                    FileUtils.setAreasVisible(AFTrack.getAppContext(), false);
                    break;
                }
                case 6: {
                    if (!isChecked) {
                        FileUtils.setMarkersVisible(AFTrack.getAppContext(), false);
                        break;
                    }
                    FileUtils.setMarkersVisible(AFTrack.getAppContext(), true);
                    break;
                }
                case 7: {
                    final SharedPreferences.Editor editor;
                    // Both branches build the editor the same way, so the stored AIS flag always
                    // equals isChecked.
                    if (!isChecked) {
                        editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                        editor.putBoolean("aisvisible", false);
                    }
                    else {
                        editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                        editor.putBoolean("aisvisible", true);
                    }
                    EditorApplyHelper.applyOrCommit(editor);
                    break;
                }
            }
            // Indexes above 7 match no case; they change nothing but still close the dialog.
            dialog.cancel();
            break;
        }
	}

}
