package app.tile;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class PasswordToggleListener implements View.OnClickListener {
    public final EditText passwordField;
    public final int mode;

    public PasswordToggleListener(EditText passwordField, int mode) {
        this.mode = mode;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(View view) {
        PasswordTransformationMethod method = null;
        TextView field = this.passwordField;
        switch (this.mode) {
            case 0:
                field.setTransformationMethod(!((CheckBox) view).isChecked() ? new PasswordTransformationMethod() : method);
                return;
            default:
                field.setTransformationMethod(!((CheckBox) view).isChecked() ? new PasswordTransformationMethod() : method);
        }

    }
}
