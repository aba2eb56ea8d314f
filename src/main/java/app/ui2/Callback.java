/*
 * Declares a single action with no arguments and no result.
 */
package app.ui2;

public interface Callback {
    void invoke();
}
