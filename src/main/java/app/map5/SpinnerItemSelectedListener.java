/*
 * Spinner listener with three behaviours chosen by kind, each casting owner and target to the type
 * it needs. Kind 0 records the chosen transparency mode and loads its saved value into a SeekBar.
 * Kind 1 shows a GribOverlayView option and, on a real change, moves WindDataManager to that time
 * index and redraws the map. Other kinds save the SearchPanel search mode to preferences.
 */
package app.map5;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import app.track.WindDataManager;
import app.settings.EditorApplyHelper;

public final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
   public final Object target;
   public final OverlayBase owner;
   public final int kind;

   public SpinnerItemSelectedListener(OverlayBase owner, Object target, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.target = target;
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      SharedPreferences.Editor ed;
      switch(this.kind) {
      // Position 0 loads "ovltrans" with default 100. Any other position loads "areatrans" with
      // default 50, the same keys SettingsSeekBarListener saves.
      case 0:
         ((MapTransparencyOverlay)this.owner).selectedMode = position;
         ((SeekBar)this.target).setProgress(position == 0?PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("ovltrans", 100):PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getInt("areatrans", 50));
         return;
      case 1:
         ((TextView)this.target).setText(((GribOverlayView)this.owner).options[position]);
         // Reselecting the current index only updates the label. No time change or redraw follows.
         if(position != ((GribOverlayView)this.owner).selectedIndex) {
            WindDataManager.setTimeIndex(position);
            ((GribOverlayView)this.owner).selectedIndex = position;
            WindDataManager.hasUpdates = true;
            AFTrack.refreshMapView();
         }

         return;
      default:
         ((SearchPanel)this.owner).searchMode = position;
         // target must be the MapFragmentBase whose activity supplies the default preferences. The
         // position is stored as is; for example, the third item saves 2.
         FragmentActivity activity = ((MapFragmentBase)this.target).getActivity();
         int mode = ((SearchPanel)this.owner).searchMode;
         ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
         ed.putInt("searchmode", mode);
         EditorApplyHelper.applyOrCommit(ed);
      }
   }

   /**
    * When the selection is cleared, all state is left unchanged.
    */
   @Override
   public final void onNothingSelected(AdapterView parent) {
   }
}
