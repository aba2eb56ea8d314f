/*
 * Adapts MapDataStore to a set of abstract tile hooks. Each MapDataStore override forwards to its
 * abstract counterpart, and fetchTile supplies a tile's data as a TileSet. On top of this it picks
 * localized names for the configured language, and merges the data of a rectangular block of tiles
 * into one TileSet.
 */
package app.tile.provider;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;

import java.util.Locale;

public abstract class TileProvider extends MapDataStore {

	public String language;

	public TileProvider(String language) {
		super(language);
		this.language = language;
	}

	public abstract Byte getStartZoomLevel();

	public abstract void close();

	public abstract LatLong getStartPosition();

	public abstract TileSet fetchTile(Tile key);
	
	public abstract boolean hasTile(Tile key);

	public abstract BoundingBox getBoundingBox();

	public abstract long getTileTimestamp(Tile tile);

	@Override
	public BoundingBox boundingBox() {
		return getBoundingBox();
	}

	@Override
	public long getDataTimestamp(Tile tile) {
		return getTileTimestamp(tile);
	}

	@Override
	public LatLong startPosition() {
		return getStartPosition();
	}

	@Override
	public Byte startZoomLevel() {
		return getStartZoomLevel();
	}

	@Override
	public boolean supportsTile(Tile tile) {
		return hasTile(tile);
	}

	@Override
	public MapReadResult readMapData(Tile tile) {
		return fetchTile(tile);
	}

	/**
	 * The points of interest of a tile, without its ways.
	 */
	@Override
	public MapReadResult readPoiData(Tile tile) {
		MapReadResult result = new MapReadResult();
		result.pointOfInterests.addAll(fetchTile(tile).pointOfInterests);
		return result;
	}

	/**
	 * The input is a default name followed by entries split by '\r', each in the form
	 * "lang\bname". An exact language match, ignoring case, wins. Failing that, the first entry
	 * whose undashed code begins a regional language such as "de_AT" is used; otherwise the
	 * default. For example, "Wien\rde\bWien\ren\bVienna" with language "en-GB" gives "Vienna".
	 */
	public final String lookupLocalized(String localizedStrings) {
		if ((localizedStrings == null) || localizedStrings.trim().isEmpty())
			return null;
		String result = null;

		// split languages string to parts
		String[] localized = localizedStrings.split("\r");

		if ((language == null) || language.trim().isEmpty())
			return localized[0];

		// Index 0 is the default name, so matching starts at 1. Parts that do not split into
		// exactly two pieces are skipped.
		for (int i = 1; i < localized.length; i++) {
			String[] objectName = localized[i].split("\b");
			if (objectName.length != 2)
				continue;

			if (objectName[0].equalsIgnoreCase(language))
				// hurray! found it
				return objectName[1];

			else if ((result == null) && !objectName[0].contains("-") && (language.contains("-") || language.contains("_")) &&
					 language.toLowerCase(Locale.ENGLISH).startsWith(objectName[0].toLowerCase(Locale.ENGLISH))) {
				// this is almost what we are looking for
				result = objectName[1];
			}
		}

		if (result != null)
			return result; // closeby match

		// return default
		return localized[0];
	}

	public TileSet loadTile(final Tile tile) {
		return fetchTile(tile);
	}

	/**
	 * Visits every tile in the inclusive column and row block at upperLeft's zoom and size. For
	 * example, x 3..4 and y 7..8 give four tiles. Each result is appended without removing
	 * duplicates.
	 */
	public TileSet loadTilesInRange(final Tile upperLeft, final Tile lowerRight) {

		int minX = upperLeft.tileX;
		int maxX = lowerRight.tileX;
		int minY = upperLeft.tileY;
		int maxY = lowerRight.tileY;

		if (minX > maxX || minY > maxY)
			new IllegalArgumentException("upperLeft tile must be above and left of lowerRight tile");

		TileSet result = new TileSet();

		for (int column = minX; column <= maxX; column++) {
			for (int row = minY; row <= maxY; row++) {
				Tile currentTile = new Tile(column, row, upperLeft.zoomLevel, upperLeft.tileSize);

				result.mergeFrom(loadTile(currentTile), false);
			}
		}

		return result;
	}

	/**
	 * Walks the same block as loadTilesInRange but calls fetchTile directly instead of the
	 * overridable loadTile.
	 */
	public TileSet fetchTilesInRange(final Tile upperLeft, final Tile lowerRight) {

		int minX = upperLeft.tileX;
		int maxX = lowerRight.tileX;
		int minY = upperLeft.tileY;
		int maxY = lowerRight.tileY;

		if (minX > maxX || minY > maxY)
			new IllegalArgumentException("upperLeft tile must be above and left of lowerRight tile");

		TileSet result = new TileSet();

		for (int column = minX; column <= maxX; column++) {
			for (int row = minY; row <= maxY; row++) {
				Tile currentTile = new Tile(column, row, upperLeft.zoomLevel, upperLeft.tileSize);

				result.mergeFrom(fetchTile(currentTile), false);
			}
		}

		return result;
	}

}
