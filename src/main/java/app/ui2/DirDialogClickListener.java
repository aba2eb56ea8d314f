package app.ui2;

import android.view.View;

import de.dortetia.aftrack.display.DirDialog;

/**
 * DirDialogClickListener
 *
 * Click dispatcher for DirDialog.
 *   0: returns the selected file path as the result and finishes
 *   other: passes the clicked view to the dialog and finishes
 */
public final class DirDialogClickListener implements View.OnClickListener {

    public final int action;
    public final DirDialog dialog;

    public DirDialogClickListener(DirDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (action) {

        // ── Return the selected path (OK button) ──────────────────────────
        case 0:
            // Without a selected file nothing happens and the dialog stays open.
            if (dialog.selectedFile != null) {
                dialog.getIntent().putExtra("RESULT_PATH", dialog.selectedFile.getPath());
                // -1 is Activity.RESULT_OK, and the path is returned under "RESULT_PATH".
                dialog.setResult(-1, dialog.getIntent());
                dialog.finish();
            }
            break;

        default:
            int mode = DirDialog.defaultSelectionMode;
            // Any other action passes the clicked view to the dialog and then finishes it.
            dialog.showSelectPanel(view);
            dialog.finish();
            break;
        }
    }
}
