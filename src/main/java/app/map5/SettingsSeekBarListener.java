/*
 * Seek bar listener whose kind selects between a transparency setting and plain value labels. Kind
 * 0 shows the progress as a percentage and saves it under the owner's selected transparency key.
 * Other kinds show the progress plus one.
 */
package app.map5;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;

import app.settings.EditorApplyHelper;

public final class SettingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   public final TextView label;
   /**
    * Typed as Object. Only kind 0 reads it, cast to MapTransparencyOverlay.
    */
   public final Object owner;
   public final int kind;

   public SettingsSeekBarListener(Object owner, TextView label, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.label = label;
   }

   @Override
   public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      switch(this.kind) {
      case 0:
         String value = String.valueOf(progress);
         this.label.setText(value + " % ");
         SharedPreferences.Editor editor;
         // selectedMode 0 saves under "ovltrans"; any other mode saves under "areatrans". fromUser
         // is ignored, so setProgress calls from code are saved too.
         if(((MapTransparencyOverlay)this.owner).selectedMode == 0) {
            editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
            editor.putInt("ovltrans", progress);
            EditorApplyHelper.applyOrCommit(editor);
            return;
         }

         editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
         editor.putInt("areatrans", progress);
         EditorApplyHelper.applyOrCommit(editor);
         return;
      case 1:
         // The shown value is one-based: progress 0 shows 1.
         this.label.setText("" + (progress + 1));
         return;
      default:
         progress = progress + 1;
         // Only this branch allows a null label. Kinds 0 and 1 use label unchecked.
         if(this.label != null) {
            this.label.setText("" + progress);
         }
      }
   }

   @Override
   public final void onStartTrackingTouch(SeekBar bar) {
      // Only kind 0 redraws the bar, both when a touch starts and when it stops.
      switch(this.kind) {
      case 0:
         bar.invalidate();
      default:
      }
   }

   @Override
   public final void onStopTrackingTouch(SeekBar bar) {
      switch(this.kind) {
      case 0:
         bar.invalidate();
      default:
      }
   }
}
