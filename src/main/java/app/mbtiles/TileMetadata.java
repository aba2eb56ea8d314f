package app.mbtiles;

import android.database.Cursor;

import app.gps.NoopCallback;

import java.util.HashMap;

/**
 * The metadata table of an MBTiles file, read for one spec version. Text values that are absent
 * are "", bounds (west, south, east, north) is null when absent or unreadable.
 */
public final class TileMetadata {
	public String name = "";
	public String type = "";
	public String version = "";
	public String description = "";
	public String format = "";
	public String publisher = "";
	public Float[] bounds;

	/**
	 * Reads the name/value rows. version tells the spec version by its mode: 3 is 1.0 (name, type,
	 * version and description required), 4 is 1.1 and 5 is 1.2 (format required as well).
	 */
	public static TileMetadata fromCursor(Cursor cursor, int nameIndex, int valueIndex, NoopCallback version) {
		HashMap<String, String> values = new HashMap<>();
		while (cursor.moveToNext()) {
			String key = cursor.getString(nameIndex);
			if (key != null) {
				values.put(key, cursor.getString(valueIndex));
			}
		}
		String[] required = version.mode >= 4 ? new String[]{"name", "type", "version", "description", "format"}
				: new String[]{"name", "type", "version", "description"};
		for (String key : required) {
			if (values.get(key) == null) {
				throw new MbTilesException("metadata without " + key);
			}
		}
		TileMetadata meta = new TileMetadata();
		meta.name = values.get("name");
		meta.type = values.get("type");
		meta.version = values.get("version");
		meta.description = values.get("description");
		meta.format = values.containsKey("format") ? values.get("format") : "";
		String publisher = values.containsKey("publisher") ? values.get("publisher") : values.get("attribution");
		meta.publisher = publisher != null ? publisher : "";
		String bounds = values.get("bounds");
		if (bounds != null) {
			String[] parts = bounds.split(",");
			if (parts.length == 4) {
				try {
					meta.bounds = new Float[4];
					for (int i = 0; i < 4; i++) {
						meta.bounds[i] = Float.valueOf(parts[i].trim());
					}
				} catch (NumberFormatException e) {
					meta.bounds = null;
				}
			}
		}
		return meta;
	}
}
