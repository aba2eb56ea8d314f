/*
 * Base TextWatcher whose two in-progress callbacks are final no-ops, so subclasses supply only
 * afterTextChanged.
 */
package app.settings;

import android.text.TextWatcher;

public abstract class EmptyTextWatcher implements TextWatcher
{
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
