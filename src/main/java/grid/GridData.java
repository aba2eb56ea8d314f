package grid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * An UTFGrid of an MBTiles tile (the zlib-compressed JSON in the grids table): rows of characters
 * each naming one entry of keys.
 */
public final class GridData {
	public final String[] rows;
	public final String[] keys;

	public GridData(String[] rows, String[] keys) {
		this.rows = rows;
		this.keys = keys;
	}

	/** Inflates and parses a grid blob. */
	public static GridData readGrid(byte[] blob) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(blob);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!inflater.finished()) {
			int n = inflater.inflate(buffer);
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				break;
			}
			out.write(buffer, 0, n);
		}
		inflater.end();
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		JSONArray grid = json.getJSONArray("grid");
		JSONArray keyList = json.getJSONArray("keys");
		String[] rows = new String[grid.length()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = grid.getString(i);
		}
		String[] keys = new String[keyList.length()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keyList.getString(i);
		}
		return new GridData(rows, keys);
	}

	/**
	 * The key of the grid cell at the tile centre as a number (the grid_data key_name of the
	 * feature there), or -1 when that cell is empty or its key is no number. A cell character c
	 * names keys[c - 32], less one each for the skipped '"' and '\'.
	 */
	public static int gridIndex(GridData grid) {
		if (grid.rows.length == 0) {
			return -1;
		}
		String row = grid.rows[grid.rows.length / 2];
		if (row.isEmpty()) {
			return -1;
		}
		int id = row.charAt(row.length() / 2);
		if (id >= 93) {
			id--;
		}
		if (id >= 35) {
			id--;
		}
		id -= 32;
		if (id < 0 || id >= grid.keys.length || grid.keys[id].isEmpty()) {
			return -1;
		}
		try {
			return Integer.parseInt(grid.keys[id]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
