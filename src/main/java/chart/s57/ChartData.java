package chart.s57;

import android.graphics.RectF;

import androidx.collection.LongSparseArray;

import app.track.SensorFactors;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The decoded content of one S-57 cell or catalog (see ChartDecoder). Nodes, edges and features
 * are keyed by their record ids; inner edge points and soundings get keys above FIRST_POINT_KEY.
 */
public final class ChartData {
	/** Position types: isolated node, connected node, inner edge point, sounding. */
	public static final int NODE_ISOLATED = 1;
	public static final int NODE_CONNECTED = 2;
	public static final int EDGE_POINT = 3;
	public static final int SOUNDING = 5;
	public static final long FIRST_POINT_KEY = 1L << 32;

	public final LongSparseArray<Feature> features = new LongSparseArray<>();
	/** Isolated nodes (VRID 110) with a single position. */
	public final LongSparseArray<Position> nodes = new LongSparseArray<>();
	/** Connected nodes (VRID 120) and the inner points of edges. */
	public final LongSparseArray<Position> positions = new LongSparseArray<>();
	/** Edges (VRID 130). */
	public final LongSparseArray<EdgeRef> edges = new LongSparseArray<>();
	/** Isolated nodes holding several soundings (SG3D): the keys of their soundings. */
	public final LongSparseArray<EdgeRef> areaRefs = new LongSparseArray<>();
	/** The soundings of those nodes. */
	public final LongSparseArray<Position> lineNodes = new LongSparseArray<>();
	/** Feature to feature pointers (FFPT) of collection objects: feature id to the ids it relates. */
	public final LongSparseArray<ArrayList<Long>> extra = new LongSparseArray<>();

	/** Extent of all coordinates: left west, right east, top north, bottom south. */
	public final RectF bounds = new RectF(180, -90, -180, 90);
	/** Catalog entries (CATD): file name to its extent. */
	public SensorFactors<Bounds> keyNames;
	/** Cells registered with storeRecord: file to extent and level. */
	public LinkedHashMap<String, Bounds> boundsByName;

	/** Data set name (DSID DSNM) and comment (DSID COMT). */
	public String chartName = "";
	public String chartDescription = "";
	/** Compilation scale (DSPM CSCL). */
	public long editionDate;
	/** Depth units (DSPM DUNI): 1 metres, 2 fathoms and feet, 3 feet, 4 fathoms. */
	public long updateDate = 1;
	/** Update number (DSID UPDN); 0 for a base cell. */
	public Integer version = 0;
	/** Coordinate and sounding multiplication factors (DSPM COMF, SOMF). */
	public double coordinateFactor = 10000000;
	public double soundingFactor = 10;
	/** The edge being read. */
	public EdgeRef currentEdge;
	public long nextPointKey = FIRST_POINT_KEY;

	public final void putPosition(long key, double x, double y, int type) {
		positions.put(key, new Position(x, y, 0, type));
		extend(x, y);
	}

	public final void putSounding(long key, double x, double y, double depth) {
		lineNodes.put(key, new Position(x, y, depth, SOUNDING));
		extend(x, y);
	}

	/** Widens bounds to hold a latitude x and longitude y. */
	public final void extend(double x, double y) {
		bounds.top = Math.max(bounds.top, (float) x);
		bounds.bottom = Math.min(bounds.bottom, (float) x);
		bounds.right = Math.max(bounds.right, (float) y);
		bounds.left = Math.min(bounds.left, (float) y);
	}

	/**
	 * Registers a cell of an exchange set by file, with its north, south, west and east edges as
	 * text and its compilation scale. The level is the purpose digit of the cell name (US5xxxxx: 5).
	 */
	public final void storeRecord(String key, String north, String south, String west, String east, int scale) {
		if (boundsByName == null) {
			boundsByName = new LinkedHashMap<>();
		}
		Bounds b = new Bounds();
		b.north = Double.parseDouble(north);
		b.south = Double.parseDouble(south);
		b.west = Double.parseDouble(west);
		b.east = Double.parseDouble(east);
		b.scale = scale;
		String name = new File(key).getName();
		b.level = name.length() > 2 && Character.isDigit(name.charAt(2)) ? name.charAt(2) - '0' : 0;
		boundsByName.put(key, b);
	}

	/** Drops the decoded records; header values, bounds and catalog entries stay. */
	public final void clearAll() {
		features.clear();
		nodes.clear();
		positions.clear();
		edges.clear();
		areaRefs.clear();
		lineNodes.clear();
		extra.clear();
		currentEdge = null;
	}
}
