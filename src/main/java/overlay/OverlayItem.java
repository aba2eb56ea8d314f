package overlay;

/**
 * An item a raster map is given to show (DirectMap.setOverlayItem). Callers only pass it on; they
 * read no members of it.
 */
public class OverlayItem {
}
