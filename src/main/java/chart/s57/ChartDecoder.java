/*
 * Decodes a whole ISO 8211 stream held in memory, one record after another. The first record is
 * taken as the data descriptive record: its fields fill a tag-to-FieldDef map that decides how
 * every later record is cut into subfields. Each later record is read field by field (readField,
 * readValue) into rows, rows of the same tag are merged, and apply() then routes the record by the
 * tags it holds to the header, catalog, vector or feature readers. Coordinates and soundings are
 * divided by the chart's current factors when read, so a DSPM record must come before the vector
 * records or the defaults apply. nextPointKey and currentEdge on the ChartData carry state from
 * record to record.
 */
package chart.s57;

import app.log.Log2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads an S-57 exchange file (ISO/IEC 8211): a base cell (.000), an update (.001 ...) or a
 * catalog (CATALOG.031). The data descriptive record gives the subfield names and formats of
 * each field; the data records are then turned into the header values, nodes, edges and
 * features of a ChartData.
 */
public final class ChartDecoder {
	/** Logs every decoded record. */
	public static boolean debug;
	/** Number of records decoded since the app started. */
	public static long sequence;

	/**
	 * ISO 8211 field terminator; it ends each field and the directory.
	 */
	private static final int FIELD_END = 0x1e;
	/**
	 * ISO 8211 unit terminator; it ends each subfield of variable width and each part of a field
	 * definition.
	 */
	private static final int UNIT_END = 0x1f;

	/** Subfield names and formats of one field, from the data descriptive record. */
	private static final class FieldDef {
		/**
		 * names[i] labels the value at formats[i], so column() finds a subfield by matching this
		 * index.
		 */
		String[] names;
		String[] formats;
	}

	/**
	 * Decodes the stream into chart. With listing set only the header, the vectors (for the
	 * bounds) and catalog entries are read, feature records are skipped.
	 */
	public static void decode(InputStream in, ChartData chart, boolean listing) throws IOException {
		// Buffered whole so the leader and directory offsets can index straight into one array.
		byte[] data = readAll(in);
		HashMap<String, FieldDef> defs = new HashMap<>();
		int offset = 0;
		boolean first = true;
		// Each record starts with a 24-byte leader; a shorter tail ends the loop without an error.
		while (offset + 24 <= data.length) {
			// Record length in leader characters 0..4, for example "00241" gives 241.
			int length = number(data, offset, 5);
			if (length < 24 || offset + length > data.length) {
				throw new IOException("bad ISO 8211 record at " + offset);
			}
			// Start of the field area, leader characters 12..16, counted from the record start.
			int base = offset + number(data, offset + 12, 5);
			// Sizes of the directory entry parts, single digits at leader positions 20, 21 and 23;
			// with 3, 4 and 4 each entry is 4+3+4 = 11 bytes.
			int sizeLength = data[offset + 20] - '0';
			int sizePosition = data[offset + 21] - '0';
			int sizeTag = data[offset + 23] - '0';
			// Field control length exists only in the descriptive record; its definitions start
			// that many bytes into each field.
			int controls = first ? number(data, offset + 10, 2) : 0;
			ArrayList<String> tags = new ArrayList<>();
			ArrayList<int[]> fields = new ArrayList<>();
			// The directory ends at the field terminator or just before the field area.
			for (int p = offset + 24; p < base - 1 && data[p] != FIELD_END; p += sizeTag + sizeLength + sizePosition) {
				tags.add(new String(data, p, sizeTag, StandardCharsets.ISO_8859_1));
				int fieldLength = number(data, p + sizeTag, sizeLength);
				int fieldStart = base + number(data, p + sizeTag + sizeLength, sizePosition);
				fields.add(new int[]{fieldStart, fieldStart + fieldLength});
			}
			// The first record builds defs; it never reaches apply().
			if (first) {
				for (int i = 0; i < tags.size(); i++) {
					FieldDef def = readDefinition(data, fields.get(i)[0] + controls, fields.get(i)[1]);
					if (def != null) {
						defs.put(tags.get(i), def);
					}
				}
				first = false;
			} else {
				// A tag that appears twice in one record has its rows joined into one list.
				HashMap<String, List<List<Object>>> record = new HashMap<>();
				for (int i = 0; i < tags.size(); i++) {
					FieldDef def = defs.get(tags.get(i));
					// Fields with no usable definition, such as those readDefinition rejected, are
					// skipped.
					if (def == null) {
						continue;
					}
					List<List<Object>> rows = readField(data, fields.get(i)[0], fields.get(i)[1], def);
					List<List<Object>> old = record.get(tags.get(i));
					if (old != null) {
						old.addAll(rows);
					} else {
						record.put(tags.get(i), rows);
					}
				}
				// Static, so the count runs across all decodes and every ChartData.
				sequence++;
				if (debug) {
					Log2.info("ChartDecoder", "record " + sequence + " " + record.keySet());
				}
				apply(record, defs, chart, listing);
			}
			offset += length;
		}
	}

	/**
	 * Stops at the first read that returns zero or less.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Non-digit characters are skipped rather than rejected, so a space adds nothing: "0 24" reads
	 * as 24.
	 */
	private static int number(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			int c = data[offset + i];
			if (c >= '0' && c <= '9') {
				value = value * 10 + c - '0';
			}
		}
		return value;
	}

	/** Name, array descriptor ("RCNM!RCID", "*YCOO!XCOO") and format controls ("(b11,2b24)"). */
	private static FieldDef readDefinition(byte[] data, int start, int end) {
		// parts[0] is the field name, parts[1] the array descriptor, parts[2] the format controls;
		// text after the last terminator is dropped.
		ArrayList<String> parts = new ArrayList<>();
		int from = start;
		for (int p = start; p < end; p++) {
			if (data[p] == UNIT_END || data[p] == FIELD_END) {
				parts.add(new String(data, from, p - from, StandardCharsets.ISO_8859_1));
				from = p + 1;
			}
		}
		// A definition with fewer than three parts or an empty descriptor gives null, and decode
		// then ignores that tag.
		if (parts.size() < 3 || parts.get(1).isEmpty()) {
			return null;
		}
		FieldDef def = new FieldDef();
		// The "*" repeat mark is removed because readField repeats rows for any field;
		// "*YCOO!XCOO" gives [YCOO, XCOO].
		def.names = parts.get(1).replace("*", "").split("!");
		ArrayList<String> formats = new ArrayList<>();
		expand(parts.get(2).trim(), formats);
		def.formats = formats.toArray(new String[0]);
		return def.formats.length == 0 ? null : def;
	}

	/** Expands "(b11,2b24,A(8))" into single formats, repeat counts and groups spelled out. */
	private static void expand(String list, List<String> out) {
		// Only one pair of enclosing parentheses is stripped; inner groups are left for the
		// recursion.
		String text = list.startsWith("(") && list.endsWith(")") ? list.substring(1, list.length() - 1) : list;
		int depth = 0;
		int from = 0;
		// Runs one step past the end with a virtual comma so the last item is flushed.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ',';
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				String item = text.substring(from, i).trim();
				from = i + 1;
				int digits = 0;
				while (digits < item.length() && Character.isDigit(item.charAt(digits))) {
					digits++;
				}
				// A leading number is a repeat count: "2b24" gives count 2 and format "b24".
				// Tracing "(b11,2b24,A(8))" yields b11, b24, b24, A(8); the comma-free "(8)" stays
				// with A because depth rises inside it.
				int count = digits > 0 ? Integer.parseInt(item.substring(0, digits)) : 1;
				String format = item.substring(digits);
				// An empty item, as from ",,", adds nothing; a group such as "3(A,I)" is expanded
				// three times.
				for (int k = 0; k < count && !format.isEmpty(); k++) {
					if (format.startsWith("(")) {
						expand(format, out);
					} else {
						out.add(format);
					}
				}
			}
		}
	}

	/** The rows of a field: one for a plain field, one per repetition for a repeating field. */
	private static List<List<Object>> readField(byte[] data, int start, int end, FieldDef def) {
		List<List<Object>> rows = new ArrayList<>();
		// The trailing field terminator is cut so it is not read as data.
		if (end > start && data[end - 1] == FIELD_END) {
			end--;
		}
		// One-element array so readValue can move the shared cursor.
		int[] position = {start};
		// Rows repeat until the field is used up; a plain field gives one row when its formats
		// consume all of it.
		while (position[0] < end) {
			List<Object> row = new ArrayList<>(def.formats.length);
			for (String format : def.formats) {
				// Subfields past the end of the data become null.
				row.add(position[0] < end ? readValue(data, position, end, format) : null);
			}
			rows.add(row);
		}
		return rows;
	}

	/** One subfield: A/I/R text (fixed width or up to the unit terminator), bNW binary, B(n) bits. */
	private static Object readValue(byte[] data, int[] position, int end, String format) {
		int p = position[0];
		char kind = format.charAt(0);
		// "bNW": W, the digit at index 2, is the byte count, read little endian; bytes 0x34 0x12
		// for b12 give 0x1234 = 4660.
		if (kind == 'b') {
			int size = format.charAt(2) - '0';
			long value = 0;
			for (int i = size - 1; i >= 0; i--) {
				value = (value << 8) | (data[p + i] & 0xff);
			}
			// N = 2 means signed: for b24 with all bits set, value 4294967295 XOR 2^31 is
			// 2147483647, minus 2^31 gives -1.
			if (format.charAt(1) == '2' && size < 8) {
				long sign = 1L << (size * 8 - 1);
				value = (value ^ sign) - sign;
			}
			position[0] = p + size;
			return value;
		}
		int width = -1;
		int open = format.indexOf('(');
		// The width comes from the parentheses: "A(8)" gives 8, "B(40)" gives 40.
		if (open > 0) {
			width = Integer.parseInt(format.substring(open + 1, format.indexOf(')')));
		}
		if (kind == 'B') {
			// B widths are in bits, so B(40) copies 5 bytes.
			byte[] bits = new byte[width / 8];
			System.arraycopy(data, p, bits, 0, bits.length);
			position[0] = p + bits.length;
			return bits;
		}
		String text;
		// Fixed width text is clipped at the field end, yet the cursor still moves the full width.
		if (width >= 0) {
			text = new String(data, p, Math.min(width, end - p), StandardCharsets.ISO_8859_1);
			position[0] = p + width;
		} else {
			int q = p;
			while (q < end && data[q] != UNIT_END) {
				q++;
			}
			text = new String(data, p, q - p, StandardCharsets.ISO_8859_1);
			// The cursor skips the unit terminator too.
			position[0] = q + 1;
		}
		if (kind == 'I' || kind == 'R') {
			text = text.trim();
			if (text.isEmpty()) {
				return null;
			}
			try {
				return kind == 'I' ? (Object) Long.parseLong(text) : (Object) Double.parseDouble(text);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return text;
	}

	/** The subfield of the first row of a field, or null. */
	private static Object value(HashMap<String, List<List<Object>>> record, HashMap<String, FieldDef> defs, String tag, String name) {
		List<List<Object>> rows = record.get(tag);
		// Only the first row of the field is looked at.
		return rows == null || rows.isEmpty() ? null : column(rows.get(0), defs.get(tag), name);
	}

	private static Object column(List<Object> row, FieldDef def, String name) {
		for (int i = 0; i < def.names.length && i < row.size(); i++) {
			if (def.names[i].equals(name)) {
				return row.get(i);
			}
		}
		return null;
	}

	private static long asLong(Object value) {
		// null and other types give 0; text is parsed, so non-numeric text throws
		// NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : value instanceof String ? Long.parseLong(((String) value).trim()) : 0;
	}

	private static double asDouble(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : value instanceof String ? Double.parseDouble(((String) value).trim()) : 0;
	}

	/** RCID of a NAME (RCNM byte and RCID as 4 bytes little endian). */
	private static long nameId(Object name) {
		// Byte 0 is skipped; bytes 1..4 form the id little endian, so {x, 0x05, 0x01, 0, 0} gives
		// 261.
		byte[] b = (byte[]) name;
		return (b[1] & 0xffL) | (b[2] & 0xffL) << 8 | (b[3] & 0xffL) << 16 | (b[4] & 0xffL) << 24;
	}

	private static void apply(HashMap<String, List<List<Object>>> record, HashMap<String, FieldDef> defs, ChartData chart, boolean listing) {
		// The blocks are not exclusive; one record can feed several of them, in this order.
		if (record.containsKey("DSID")) {
			Object name = value(record, defs, "DSID", "DSNM");
			Object comment = value(record, defs, "DSID", "COMT");
			Object update = value(record, defs, "DSID", "UPDN");
			chart.chartName = name != null ? name.toString() : "";
			chart.chartDescription = comment != null ? comment.toString() : "";
			try {
				// A missing or unparsable UPDN gives 0.
				chart.version = update != null ? Integer.valueOf(update.toString().trim()) : 0;
			} catch (NumberFormatException e) {
				chart.version = 0;
			}
		}
		if (record.containsKey("DSPM")) {
			// The scale and the depth units land in editionDate and updateDate, as ChartData's
			// comments describe.
			chart.editionDate = asLong(value(record, defs, "DSPM", "CSCL"));
			chart.updateDate = asLong(value(record, defs, "DSPM", "DUNI"));
			double comf = asDouble(value(record, defs, "DSPM", "COMF"));
			double somf = asDouble(value(record, defs, "DSPM", "SOMF"));
			// Missing or non-positive factors keep the earlier value; with 10000000, YCOO
			// 523456789 becomes 52.3456789.
			chart.coordinateFactor = comf > 0 ? comf : chart.coordinateFactor;
			chart.soundingFactor = somf > 0 ? somf : chart.soundingFactor;
		}
		if (record.containsKey("CATD")) {
			readCatalogEntry(record, defs, chart);
		}
		if (record.containsKey("VRID")) {
			readVector(record, defs, chart);
		}
		// In listing mode features are skipped, while vectors are still read for the bounds.
		if (record.containsKey("FRID") && !listing) {
			readFeature(record, defs, chart);
		}
	}

	private static void readCatalogEntry(HashMap<String, List<List<Object>>> record, HashMap<String, FieldDef> defs, ChartData chart) {
		Object file = value(record, defs, "CATD", "FILE");
		if (file == null) {
			return;
		}
		// Backslashes become slashes, so DIR\CELL.000 becomes DIR/CELL.000.
		String name = file.toString().trim().replace('\\', '/');
		Object s = value(record, defs, "CATD", "SLAT");
		Object w = value(record, defs, "CATD", "WLON");
		Object n = value(record, defs, "CATD", "NLAT");
		Object e = value(record, defs, "CATD", "ELON");
		if (chart.keyNames == null) {
			chart.keyNames = new app.track.SensorFactors<>(0);
		}
		if (s != null && w != null && n != null && e != null) {
			// storeRecord takes north, south, west, east in that order; the two extend calls add
			// the north-east and south-west corners as latitude, longitude.
			chart.storeRecord(name, n.toString(), s.toString(), w.toString(), e.toString(), 0);
			chart.extend(asDouble(n), asDouble(e));
			chart.extend(asDouble(s), asDouble(w));
			// keyNames and boundsByName share the same Bounds object.
			chart.keyNames.put(name, chart.boundsByName.get(name));
		} else {
			// Entries lacking any corner get an all-zero Bounds and no boundsByName entry.
			chart.keyNames.put(name, new Bounds());
		}
	}

	private static void readVector(HashMap<String, List<List<Object>>> record, HashMap<String, FieldDef> defs, ChartData chart) {
		long kind = asLong(value(record, defs, "VRID", "RCNM"));
		long id = asLong(value(record, defs, "VRID", "RCID"));
		List<List<Object>> points2 = record.get("SG2D");
		List<List<Object>> points3 = record.get("SG3D");
		// RCNM 110 isolated node, 120 connected node, 130 edge, as ChartData names them.
		if (kind == 110) {
			if (points3 != null) {
				EdgeRef soundings = new EdgeRef();
				FieldDef def = defs.get("SG3D");
				for (List<Object> row : points3) {
					// Each sounding gets a fresh key above FIRST_POINT_KEY; clearAll does not
					// reset nextPointKey, so keys stay distinct within one ChartData.
					long key = chart.nextPointKey++;
					chart.putSounding(key, asDouble(column(row, def, "YCOO")) / chart.coordinateFactor,
							asDouble(column(row, def, "XCOO")) / chart.coordinateFactor,
							asDouble(column(row, def, "VE3D")) / chart.soundingFactor);
					soundings.nodeIds.add(key);
				}
				// The node id maps to the list of its sounding keys in lineNodes.
				chart.areaRefs.put(id, soundings);
			} else if (points2 != null && !points2.isEmpty()) {
				FieldDef def = defs.get("SG2D");
				// A two-dimensional isolated node keeps only its first coordinate row.
				double lat = asDouble(column(points2.get(0), def, "YCOO")) / chart.coordinateFactor;
				double lon = asDouble(column(points2.get(0), def, "XCOO")) / chart.coordinateFactor;
				chart.nodes.put(id, new Position(lat, lon, 0, ChartData.NODE_ISOLATED));
				chart.extend(lat, lon);
			}
		} else if (kind == 120) {
			if (points2 != null && !points2.isEmpty()) {
				FieldDef def = defs.get("SG2D");
				chart.putPosition(id, asDouble(column(points2.get(0), def, "YCOO")) / chart.coordinateFactor,
						asDouble(column(points2.get(0), def, "XCOO")) / chart.coordinateFactor, ChartData.NODE_CONNECTED);
			}
		} else if (kind == 130) {
			// Replaced for every edge record, so currentEdge always points at the last edge read.
			chart.currentEdge = new EdgeRef();
			List<List<Object>> pointers = record.get("VRPT");
			if (pointers != null) {
				FieldDef def = defs.get("VRPT");
				for (List<Object> row : pointers) {
					long node = nameId(column(row, def, "NAME"));
					// TOPI 2 sets the end node and any other value the start; with several
					// pointers of one kind the last wins.
					if (asLong(column(row, def, "TOPI")) == 2) {
						chart.currentEdge.endId = node;
					} else {
						chart.currentEdge.startId = node;
					}
				}
			}
			if (points2 != null) {
				FieldDef def = defs.get("SG2D");
				for (List<Object> row : points2) {
					long key = chart.nextPointKey++;
					chart.putPosition(key, asDouble(column(row, def, "YCOO")) / chart.coordinateFactor,
							asDouble(column(row, def, "XCOO")) / chart.coordinateFactor, ChartData.EDGE_POINT);
					chart.currentEdge.nodeIds.add(key);
				}
			}
			// A later edge with the same id replaces the earlier one.
			chart.edges.put(id, chart.currentEdge);
		}
	}

	private static void readFeature(HashMap<String, List<List<Object>>> record, HashMap<String, FieldDef> defs, ChartData chart) {
		FeatureType type = FeatureType.fromCode((int) asLong(value(record, defs, "FRID", "OBJL")));
		// A null from fromCode drops the whole feature record.
		if (type == null) {
			return;
		}
		Feature f = new Feature();
		f.id = (int) asLong(value(record, defs, "FRID", "RCID"));
		f.type = type;
		// PRIM codes outside 1..3 give Primitive.NONE.
		f.geometry.primitive = Geometry.primitiveOf((int) asLong(value(record, defs, "FRID", "PRIM")));
		List<List<Object>> attributes = record.get("ATTF");
		if (attributes != null) {
			FieldDef def = defs.get("ATTF");
			for (List<Object> row : attributes) {
				AttributeCode code = AttributeCode.fromCode((int) asLong(column(row, def, "ATTL")));
				Object text = column(row, def, "ATVL");
				// Blank attribute values are skipped and not stored.
				if (text == null || text.toString().trim().isEmpty()) {
					continue;
				}
				String value = text.toString().trim();
				try {
					switch (code.type) {
						case 'E':
						case 'I':
							f.attributes.put(code, new Attribute(Long.parseLong(value)));
							break;
						case 'F':
							f.attributes.put(code, new Attribute(Double.parseDouble(value)));
							break;
						default:
							f.attributes.put(code, new Attribute(value));
					}
				} catch (NumberFormatException e) {
					// An unparsable value is logged and dropped; the other attributes of the
					// feature are still read.
					Log2.info("ChartDecoder", "feature " + f.id + " " + code + ": " + value);
				}
			}
		}
		List<List<Object>> pointers = record.get("FSPT");
		if (pointers != null) {
			FieldDef def = defs.get("FSPT");
			for (List<Object> row : pointers) {
				// ORNT 2 marks the edge as reversed, and USAG 2 leaves it out of the outline.
				f.geometry.nodeRefs.add(new NodeRef(nameId(column(row, def, "NAME")),
						asLong(column(row, def, "ORNT")) == 2, asLong(column(row, def, "USAG")) != 2));
			}
		}
		List<List<Object>> related = record.get("FFPT");
		if (related != null) {
			FieldDef def = defs.get("FFPT");
			ArrayList<Long> names = new ArrayList<>();
			for (List<Object> row : related) {
				byte[] b = (byte[]) column(row, def, "LNAM");
				long name = 0;
				// The LNAM bytes are put together little endian; eight bytes fill the whole long.
				for (int i = b.length - 1; i >= 0; i--) {
					name = (name << 8) | (b[i] & 0xff);
				}
				names.add(name);
			}
			// The related ids are keyed by the feature's record id.
			chart.extra.put(f.id, names);
		}
		// A later feature with the same id replaces the earlier one.
		chart.features.put(f.id, f);
	}
}
