/*
 * Opens one of two dialogs for an AreaListFragment, chosen by the fixed kind. One is a yes/no
 * delete-all confirmation; the other is a single-choice import list. Both answer through an
 * ImportDialogListener bound to the same fragment.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;

import de.dortetia.aftrack.lite.R;

public final class DialogClickListener2 implements View.OnClickListener {

    public final int kind;
    public final AreaListFragment owner;

    public DialogClickListener2(AreaListFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 opens the confirmation; kind 1 and every other value open the import list.
        switch (kind) {
            case 0:
                int i = AreaListFragment.formatMode;
                owner.getClass();
                // Only the yes button carries a listener (ImportDialogListener kind 0), so no just
                // closes the dialog.
                new AlertDialog.Builder(owner.getActivity()).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_all_dialog).setPositiveButton(R.string.yes, new ImportDialogListener(owner, 0)).setNegativeButton(R.string.no, null).show();
                return;
            case 1:
            default:
                owner.getClass();
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
                builder.setTitle(owner.getResources().getText(R.string.import_dialog_title));
                // -1 leaves no item checked; tapping any entry of the area list calls
                // ImportDialogListener kind 1.
                builder.setSingleChoiceItems(owner.getResources().getStringArray(R.array.list_area), -1, new ImportDialogListener(owner, 1));
                builder.create().show();
                return;
        }
    }
}
