package app.ui;

/**
 * Action code kept by the route list (RouteListFragment.actionDispatcher); no code reads it back.
 */
public final class ActionDispatcher {
    public final int action;

    public ActionDispatcher(int action) {
        this.action = action;
    }
}
