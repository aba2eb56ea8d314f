package app.ui2;

/**
 * Callback that either receives an int value or is notified without one.
 */
public interface ResultCallback {
    void onValue(int value);

    /**
     * This is called instead of onValue when there is no value to pass.
     */
    void onDismissed();
}
