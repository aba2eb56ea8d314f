/*
 * Click handler for a checkbox that shows or masks a password field: checked removes the
 * transformation, unchecked installs a new PasswordTransformationMethod.
 */
package app.tile;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public final class PasswordToggleListener implements View.OnClickListener {
    public final EditText passwordField;
    public final int mode;

    public PasswordToggleListener(EditText passwordField, int mode) {
        this.mode = mode;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(View view) {
        // Both mode branches apply the same rule; the clicked view must be a CheckBox, or the cast
        // throws ClassCastException.
        switch (this.mode) {
            case 0:
                this.passwordField.setTransformationMethod(!((CheckBox) view).isChecked() ? new PasswordTransformationMethod() : null);
                return;
            default:
                this.passwordField.setTransformationMethod(!((CheckBox) view).isChecked() ? new PasswordTransformationMethod() : null);
        }

    }
}
