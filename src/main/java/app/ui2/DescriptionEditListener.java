/*
 * Handles clicks for one of two targets chosen by the constructor. For a colour grid, the click
 * stores value as the model's selected index and refreshes the grid. For a waypoint, it opens a
 * dialog for editing the waypoint's description. kind records which constructor was used and picks
 * the branch in onClick.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.files.FileUtils;
import app.track.Waypoint;
import app.ui.MapDialogClickListener;
import app.ui.MapLanguageClickListener;

import de.dortetia.aftrack.lite.R;

public final class DescriptionEditListener implements View.OnClickListener {
    public final int value;
    public final Object target;
    public final int kind;

    public DescriptionEditListener(int value, Waypoint wpt) {
        this.kind = 1;
        this.value = value;
        this.target = wpt;
    }

    public DescriptionEditListener(ColorGridAdapter adapter, int value) {
        this.kind = 0;
        this.target = adapter;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.target;
        switch(kind) {
            case 0: {
                ColorGridAdapter adapter = (ColorGridAdapter)obj;
                adapter.model.selectedIndex = this.value;
                adapter.notifyDataSetChanged();
                return;
            }
            default: {
                Waypoint wpt = (Waypoint)obj;
                // Needs FileUtils.context and FileUtils.descriptionView to be set; the edit field
                // starts with the text now shown in descriptionView, and the OK listener gets both
                // the field and the waypoint.
                View v = LayoutInflater.from(FileUtils.context).inflate(R.layout.dialog_wpt_desc_entry, null);
                AlertDialog.Builder dlgWptDesc = new AlertDialog.Builder(FileUtils.context);
                dlgWptDesc.setTitle("Edit");
                dlgWptDesc.setView(v);
                dlgWptDesc.create();
                EditText mDescText = (EditText) v.findViewById(R.id.desc_edit);
                mDescText.setText(FileUtils.descriptionView.getText());
                dlgWptDesc.setPositiveButton(R.string.ok, new MapDialogClickListener(mDescText, wpt));
                dlgWptDesc.setNegativeButton(R.string.cancel, new MapLanguageClickListener(6));
                dlgWptDesc.show();
                break;
            }
        }

    }
}
