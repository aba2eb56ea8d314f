package app.mbtiles;

/** An MBTiles file whose metadata does not meet the spec version it is read as. */
public final class MbTilesException extends RuntimeException {
	public MbTilesException(String message) {
		super(message);
	}
}
