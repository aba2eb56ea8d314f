package app.tile.provider;

import app.geo.GeoExtent;
import app.geo.Point2;
import app.geo.TileId;

import java.util.Locale;

public abstract class TileProvider {

	public String language;

	public TileProvider(String language) {
		this.language = language;
	}

	public abstract Byte getTileFormat();

	public abstract void close();

	public abstract Point2 getMetadata();

	public abstract TileSet fetchTile(TileId key);
	
	public abstract boolean hasTile(TileId key);

	public abstract GeoExtent getDatabase();

	public abstract long getTileTimestamp(TileId tile);

	public final String lookupLocalized(String localizedStrings) {
		if ((localizedStrings == null) || localizedStrings.trim().isEmpty())
			return null;
		String result = null;

		// split languages string to parts
		String[] localized = localizedStrings.split("\r");

		if ((language == null) || language.trim().isEmpty())
			return localized[0];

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

	public TileSet loadTile(final TileId tile) {
		return fetchTile(tile);
	}

	public TileSet loadTilesInRange(final TileId upperLeft, final TileId lowerRight) {

		int minX = upperLeft.tileX;
		int maxX = lowerRight.tileX;
		int minY = upperLeft.tileY;
		int maxY = lowerRight.tileY;

		if (minX > maxX || minY > maxY)
			new IllegalArgumentException("upperLeft tile must be above and left of lowerRight tile");

		TileSet result = new TileSet();

		for (int column = minX; column <= maxX; column++) {
			for (int row = minY; row <= maxY; row++) {
				TileId currentTile = new TileId(column, row, upperLeft.zoomLevel, upperLeft.tileSize);

				result.mergeFrom(loadTile(currentTile), false);
			}
		}

		return result;
	}

	public TileSet fetchTilesInRange(final TileId upperLeft, final TileId lowerRight) {

		int minX = upperLeft.tileX;
		int maxX = lowerRight.tileX;
		int minY = upperLeft.tileY;
		int maxY = lowerRight.tileY;

		if (minX > maxX || minY > maxY)
			new IllegalArgumentException("upperLeft tile must be above and left of lowerRight tile");

		TileSet result = new TileSet();

		for (int column = minX; column <= maxX; column++) {
			for (int row = minY; row <= maxY; row++) {
				TileId currentTile = new TileId(column, row, upperLeft.zoomLevel, upperLeft.tileSize);

				result.mergeFrom(fetchTile(currentTile), false);
			}
		}

		return result;
	}

}
