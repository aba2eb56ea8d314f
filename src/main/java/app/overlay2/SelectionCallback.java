package app.overlay2;

/**
 * Told by a map overlay which item was tapped (MapDialogHandler): true when the selection was
 * handled.
 */
public interface SelectionCallback {
	boolean select(Long id);
}
