/*
 * Handles clicks on two settings buttons, selected by variant. Variant 0 opens AISPrefs and closes
 * any wait dialog held in WaitDialog.current. Any other variant shows a layout-languages dialog
 * that lists "none" and then every MapManager extension, with picks going to a
 * MapLanguageClickListener of variant 3.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.track.MapManager;
import app.ui.MapLanguageClickListener;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.AISPrefs;

public final class SettingsMenuListener implements View.OnClickListener {
   public final int variant;
   public final Activity activity;

   public SettingsMenuListener(Activity activity, int variant) {
      this.variant = variant;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.variant) {
      case 0:
         this.activity.startActivity(new Intent(this.activity, AISPrefs.class));
         Dialog waitDialog;
         if ((waitDialog = WaitDialog.current) != null) {
            waitDialog.dismiss();
            // Clearing the field means later checks of WaitDialog.current find no dialog.
            WaitDialog.current = null;
         }
         break;
      default:
         boolean stylesLoaded = MapLayoutDialog.mapStylesLoaded;
         LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService("layout_inflater");
         AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
         PreferenceManager.getDefaultSharedPreferences(this.activity);
         this.activity.getSharedPreferences("map_layout", Context.MODE_PRIVATE);
         ScrollView scrollView = new ScrollView(this.activity);
         LinearLayout layout = new LinearLayout(this.activity);
         layout.setOrientation(LinearLayout.VERTICAL);
         layout.setMinimumWidth(200);
         scrollView.addView(layout);
         // The activity is stored in MapLayoutDialog's static field before the dialog is shown.
         MapLayoutDialog.activity = this.activity;
         builder.setTitle(R.string.layout_languages);
         // When extensions is null, no items are set and the dialog shows only its title.
         if (MapManager.extensions != null) {
            // Slot 0 holds "none", so extension i goes to item i + 1; with three extensions there
            // are four items, and item 2 shows extensions[1].
            CharSequence[] items = new CharSequence[MapManager.extensions.length + 1];
            items[0] = "none";

            for(int i = 0; i < MapManager.extensions.length; i++) {
               items[i + 1] = MapManager.extensions[i];
            }

            builder.setItems(items, new MapLanguageClickListener(3));
         }

         builder.create().show();
         return;
      }

   }
}
