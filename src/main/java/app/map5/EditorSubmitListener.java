/*
 * Submits the distance and direction typed into a TargetInfoOverlay. A search or done action, or
 * an Enter key press, passes both field texts and the keyboard flag to the map fragment's
 * setPositionFromInput.
 */
package app.map5;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class EditorSubmitListener implements TextView.OnEditorActionListener {
    /**
     * 0 for the distance field and 1 for the direction field, as set by TargetInfoOverlay; both
     * kinds run the same code.
     */
    public final int listenerKind;
    public final TargetInfoOverlay owner;
    public final MapFragmentBase mapFragment;

    public EditorSubmitListener(TargetInfoOverlay owner, MapFragmentBase mapFragment, int listenerKind) {
        this.listenerKind = listenerKind;
        this.owner = owner;
        this.mapFragment = mapFragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (this.listenerKind) {
            case 0:
                // Search and done actions submit without looking at the key event, which can be
                // null when the soft keyboard sends the action.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        // Otherwise only a key-down of Enter submits.
                        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                    }
                    mapFragment.setPositionFromInput(owner.distEditText.getText().toString(), owner.dirEditText.getText().toString(), owner.googleKeyboard);
                    // Returning false leaves the event unconsumed, so the text view still applies
                    // its default handling, such as closing the keyboard on done.
                    return false;
                }
                mapFragment.setPositionFromInput(owner.distEditText.getText().toString(), owner.dirEditText.getText().toString(), owner.googleKeyboard);
                return false;
            default:
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                    }
                    mapFragment.setPositionFromInput(owner.distEditText.getText().toString(), owner.dirEditText.getText().toString(), owner.googleKeyboard);
                    return false;
                }
                mapFragment.setPositionFromInput(owner.distEditText.getText().toString(), owner.dirEditText.getText().toString(), owner.googleKeyboard);
                return false;
        }
    }
}
