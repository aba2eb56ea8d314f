/*
 * Text watcher whose afterTextChanged does nothing, so attaching it observes no edits; it keeps
 * the mode given at construction.
 */
package app.settings;

import android.text.Editable;

import app.ui2.MultiTypeListAdapter;

public final class NoOpTextWatcher extends EmptyTextWatcher
{
    public final int mode;

    public NoOpTextWatcher(MultiTypeListAdapter adapter, int mode)
    {
        this.mode = mode;
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
