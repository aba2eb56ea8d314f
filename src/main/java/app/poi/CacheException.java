package app.poi;

/**
 * Thrown when a POI category asked for is not in the category table.
 */
public final class CacheException extends Exception {
    public CacheException() {
        super("POI category not found");
    }
}
