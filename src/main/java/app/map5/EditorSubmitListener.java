package app.map5;

import android.view.KeyEvent;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

/**
 * Passes the distance and direction text to setPositionFromInput. Both kinds act the same, and it
 * always returns false, so the event is not consumed.
 */
public final class EditorSubmitListener implements TextView.OnEditorActionListener {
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
        int listenerKind = this.listenerKind;
        MapFragmentBase mapFragment = this.mapFragment;
        TargetInfoOverlay owner = this.owner;
        switch (listenerKind) {
            case 0:
                if (actionId != 3) {
                    if (actionId != 6) {
                        // actionId 3 is IME_ACTION_SEARCH and 6 is IME_ACTION_DONE. Otherwise only
                        // a key-down (0) of Enter (66) submits.
                        if (event == null || event.getAction() != 0 || event.getKeyCode() != 66) {
                            return false;
                        }
                    }
                    mapFragment.setPositionFromInput(owner.distEditText.getText().toString(), owner.dirEditText.getText().toString(), owner.googleKeyboard);
                    return false;
                }
                mapFragment.setPositionFromInput(owner.distEditText.getText().toString(), owner.dirEditText.getText().toString(), owner.googleKeyboard);
                return false;
            default:
                if (actionId != 3) {
                    if (actionId != 6) {
                        if (event == null || event.getAction() != 0 || event.getKeyCode() != 66) {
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
