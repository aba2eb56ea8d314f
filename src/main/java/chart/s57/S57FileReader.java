/*
 * Loads a nautical chart file into a ChartData through ChartDecoder and turns its features into
 * drawable tile objects. loadChart must run first: it reads the depth thresholds, creates the two
 * zoom-keyed maps, decodes either a catalog ending in .031 or a chart cell, and for a local .000
 * base cell merges the sibling update files numbered 1 to 9 into the chart. The first
 * collectObjects call after a load converts every feature once. Areas and lines become TileGroup
 * polygons, and point features become TileKey entries, each bucketed by the zoom derived from its
 * SCAMIN value. The call then drops the raw chart data. Later calls only hand out the cached
 * buckets whose zoom is at or below the requested one.
 */
package chart.s57;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import androidx.collection.LongSparseArray;
import androidx.documentfile.provider.DocumentFile;

import app.elevation.MapAttributeParser;
import app.tile.provider.TileGroup;
import app.tile.provider.TileKey;
import app.tiles.EntryComparator;
import app.track.MapManager;
import app.track.SensorFactors;

import de.dortetia.aftrack.AFTrack;

import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.LatLong;

import app.log.Log2;

import app.files.FileUtils;

import util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the decoded chart only until collectObjects has converted it. Afterwards the per-zoom
 * buckets and the copied metadata fields (dates, name, description) are the class's only state.
 */
public final class S57FileReader extends ChartBase {

    /**
     * Coordinates of buoy features of types BOYCAR, BOYLAT, BOYSAW and BOYSPP whose record was
     * emitted in the point pass. The topmark pass checks topmarks against these exact coordinates,
     * and the set is emptied once conversion ends.
     */
    public HashSet<LatLong> buoyPositions;
    /**
     * Copied from the catalog flag of loadChart and passed to ChartDecoder.decode for cell files.
     * Catalog files are always decoded with true instead.
     */
    public boolean fullDecode;
    /**
     * The local chart file. It stays null when the chart comes from a content URI, and in that
     * case the update-file search is skipped.
     */
    public File chartFile;
    /**
     * Decoded chart tables. collectObjects sets this to null once it has converted them, after
     * which getChartName returns "", getKeyNames returns null and fillBounds yields an all-zero
     * rectangle.
     */
    public ChartData chart;
    /**
     * Set to 1 at the start of loadChart and replaced by the decoded value only for cell files, so
     * a catalog load leaves it at 1.
     */
    public long updateDate;
    public long editionDate;
    public String chartName;
    public String chartDescription;
    /**
     * Guards the one-time conversion in collectObjects. loadChart resets it to false and
     * collectObjects sets it after the raw tables are released.
     */
    public boolean processed;
    /**
     * Despite its name, this map holds the area and line TileGroups, keyed by the minimum zoom
     * computed from each feature's SCAMIN. loadChart creates it, and collectObjects reads it
     * without a null check.
     */
    public HashMap<Integer, ArrayList<TileGroup>> pointsByPriority;

    /**
     * Multiplier applied to every depth and sounding value before it is truncated to one decimal
     * in scaleDepth. The constructor sets it to 1.
     */
    public float scale;
    /**
     * Despite its name, this map holds the point TileKeys (soundings, lights, buoys, topmarks and
     * other point objects), keyed by minimum zoom like pointsByPriority.
     */
    public HashMap<Integer, ArrayList<TileKey>> linesByPriority;
    /**
     * Created lazily in collectObjects together with overlayObjects, and emptied by
     * clearCollections.
     */
    public CopyOnWriteArrayList textObjects;
    /**
     * Coverage rings of M_COVR areas. They bypass the zoom buckets and are handed to the caller at
     * every zoom.
     */
    public CopyOnWriteArrayList<TileGroup> overlayObjects;
    public CopyOnWriteArrayList pointSymbols;
    public CopyOnWriteArrayList areaSymbols;
    /**
     * TOPMAR features put aside during the main pass. They are converted only after every buoy
     * position is known, so a topmark can be matched to a buoy listed later in the feature table.
     */
    public HashSet<Feature> topmarkFeatures;

    /**
     * Depth thresholds used to classify depth areas. loadChart sets the defaults 1.5, 2 and 5 and
     * then replaces them with the values read through FileUtils from the app settings.
     */
    public double shallowDepth;
    public double safetyDepth;
    public double deepDepth;

    /**
     * Fixed to true by the constructor. It is one of the conditions for merging update files into
     * a .000 cell.
     */
    public final boolean useUpdates;
    /**
     * Scratch value holding the depth of the point most recently located. It is reset to 0 for
     * each point feature so soundings never inherit an earlier depth.
     */
    public double depth;

    /**
     * Sets a neutral depth scale and enables update merging. The collection fields stay null until
     * loadChart or collectObjects create them.
     */
    public S57FileReader() {
        ByteOrder order = ByteOrder.BIG_ENDIAN;
        scale = 1.0F;
        useUpdates = true;
    }

    /**
     * Empties the cached tile objects without resetting processed. After this call collectObjects
     * returns nothing for this chart until loadChart runs again, because the conversion does not
     * repeat. Each inner bucket list is cleared before its map so its elements are dropped even
     * where a list object is still referenced elsewhere.
     */
    @Override
    public final void clearCollections() {
        if (textObjects != null) {
            textObjects.clear();
        }
        if (overlayObjects != null) {
            overlayObjects.clear();
        }
        if (pointSymbols != null) {
            pointSymbols.clear();
        }
        if (areaSymbols != null) {
            areaSymbols.clear();
        }

        if (pointsByPriority != null) {
            for (ArrayList list :pointsByPriority.values()) {
                list.clear();
            }
            pointsByPriority.clear();
        }

        if (linesByPriority != null) {
            for (ArrayList list :linesByPriority.values()) {
                list.clear();
            }
            linesByPriority.clear();
        }
    }

    /**
     * Empties the decoded tables but keeps the chart reference. getChartName and fillBounds
     * therefore still treat the chart as present.
     */
    @Override
    public final void releaseChart() {
        if (chart != null) {
            chart.clearAll();
        }
    }

    /**
     * Appends this chart's drawable objects to the caller's lists without clearing them. On the
     * first call after loadChart it converts every feature: areas and lines go into
     * pointsByPriority or overlayObjects, and points go into linesByPriority. A bucket is then
     * included only when its zoom key is at most zoom. For example, a feature whose SCAMIN maps to
     * zoom 12 appears for zoom 12 and above. loadChart must have run first, because the two maps
     * are created only there.
     */
    @Override
    public final void collectObjects(CopyOnWriteArrayList<TileGroup> groups, CopyOnWriteArrayList<TileKey> keys, int zoom) {
        // textObjects and overlayObjects are created together, so a null textObjects means
        // overlayObjects still has to be created as well.
        if (textObjects == null) {
            textObjects = new CopyOnWriteArrayList<>();
            overlayObjects = new CopyOnWriteArrayList<>();
        }
        if (pointSymbols == null) {
            pointSymbols =  new CopyOnWriteArrayList<>();
        }
        if (areaSymbols == null) {
            areaSymbols =  new CopyOnWriteArrayList<>();
        }

        // Conversion runs only once per load. Its end sets chart to null, so later calls skip
        // straight to returning the cached buckets.
        if (chart != null && !processed) {

            // colorClass, record, code, attr and the other locals are shared by all features in
            // the loop, so each branch resets the ones it reads before using them.
            String colorClass = "*";

            StringBuffer textPre = new StringBuffer();

            int nodes;
            int zoomKey;

            long fKey;
            Feature f;
            Geometry area;
            ArrayList<Tag> record;
            AttributeCode code;
            boolean showPolygonRing = false;

            // chart.features is a LongSparseArray, so it is walked by index and each feature id is
            // fetched with keyAt.
            for (int i = 0, length = chart.features.size(); i < length; i++) {

                fKey = chart.features.keyAt(i);

                f = chart.features.get(fKey);

                // A missing SCAMIN leaves attr null, and the dereference below throws. A value
                // that is not a Long fails the cast. Both cases are caught, and the feature keeps
                // the default scamin of 9999999.
                Attribute attr = f.attributes.get(AttributeCode.SCAMIN);
                Number list;

                long scamin = 9999999;
                try {
                    list = (Long) attr.value;
                    scamin = list.longValue();
                } catch (Exception e) {
                    list = null;
                }

                // minimum display scale mapped to the lowest zoom level showing the feature
                zoomKey = MapManager.zoomForScale(scamin);

                // Dispatches on the geometry primitive's name. Primitives other than AREA, LINE
                // and POINT produce nothing.
                switch (MapAttributeParser.areaTypeName(f.geometry.primitive)) {
                    case "AREA":
                        area = f.geometry;

                        showPolygonRing = false;
                        // Coverage areas (M_COVR) are sent to overlayObjects instead of a zoom
                        // bucket, so they are drawn at every zoom.
                        if (f.type.name().equals("M_COVR")) {
                            showPolygonRing = true;
                        }

                        ArrayList<LatLong> points = new ArrayList<>();

                        // An area's outline is built from its edge references. Each referenced
                        // edge contributes its two end positions plus its interior nodes, all
                        // looked up in chart.positions.
                        if (area.nodeRefs != null && area.nodeRefs.size() > 0) {

                            for (NodeRef id : area.nodeRefs) {

                                // References flagged as not included are left out of the outline.
                                if (!id.included) {
                                    continue;
                                }
                                EdgeRef edge = chart.edges.get(id.id);
                                if (edge == null) {
                                    continue;
                                }

                                nodes = 0;
                                boolean insert = false;

                                // The order of points depends on the edge direction. For a forward
                                // edge with start S, interior n1,n2,n3 and end E, E is appended
                                // first. Each interior node is then inserted at the same index
                                // right after E, giving E,n3,n2,n1, and S is appended last. A
                                // reversed edge appends S,n1,n2,n3,E in stored order.
                                if (!id.reversed) {
                                    Position p = chart.positions.get(edge.endId);
                                    if (p != null) {
                                        points.add(new LatLong(p.x, p.y));
                                    }
                                    // The insert index is taken after E is added. If E's position
                                    // is missing, the interior nodes are inserted where E would
                                    // have gone, at the current end of the list.
                                    nodes = points.size();
                                    insert = true;
                                } else {
                                    Position p = chart.positions.get(edge.startId);
                                    if (p != null) {
                                        points.add(new LatLong(p.x, p.y));
                                    }
                                }

                                if (edge.nodeIds.size() > 0) {
                                    for (Long nodeId : edge.nodeIds) {
                                        Position p = chart.positions.get(nodeId);
                                        if (p == null) {
                                            continue;
                                        }
                                        if (insert) {
                                            points.add(nodes, new LatLong(p.x, p.y));
                                        } else {
                                            points.add(new LatLong(p.x, p.y));
                                        }
                                    }
                                }

                                // The remaining end point is appended last. If its position is
                                // missing, continue only skips that one point, since nothing else
                                // follows in the loop body.
                                if (!id.reversed) {
                                    Position p = chart.positions.get(edge.startId);
                                    if (p == null) {
                                        continue;
                                    }
                                    points.add(new LatLong(p.x, p.y));
                                } else {
                                    Position p = chart.positions.get(edge.endId);
                                    if (p == null) {
                                        continue;
                                    }
                                    points.add(new LatLong(p.x, p.y));
                                }
                            }
                            // close the ring with its first point
                            if (points.size() > 0) {
                                points.add(points.get(0));

                                record = new ArrayList<>();

                                // The base drawing priority comes from OverlayBase.priorityOf, and
                                // the depth class below may raise it by up to 3.
                                int areaPriority = OverlayBase.priorityOf(f);
                                // depth area class from DRVAL1/DRVAL2 against the configured depths
                                String areaClass = "*";
                                if (f.attributes.containsKey(AttributeCode.DRVAL1) || f.attributes.containsKey(AttributeCode.DRVAL2)) {
                                    try {
                                        code = AttributeCode.DRVAL1;
                                        // A missing DRVAL1 counts as -1 and a missing DRVAL2 as
                                        // DRVAL1 + 0.01. A value that is not a Double makes the
                                        // cast throw; this is caught below, so areaClass stays "*"
                                        // and the priority is unchanged.
                                        double a = (attr = f.attributes.get(code)) == null ? -1 : (Double)attr.value;
                                        code = AttributeCode.DRVAL2;
                                        double b = (attr = f.attributes.get(code)) == null ? a + 0.01 : (Double)attr.value;
                                        // Each later test overrides the earlier ones, so the
                                        // deepest band whose bounds both clear its threshold wins.
                                        // With thresholds 1.5, 2 and 5 and DRVAL1=2, DRVAL2=5, the
                                        // class goes DEPVS, then DEPMS, then DEPMD, and fails the
                                        // deep test (2 < 5), ending as DEPMD. A missing DRVAL1
                                        // (-1) gives DEPIT.
                                        areaClass = a < 0 || b <= 0 ? "DEPIT" : "DEPVS";
                                        areaClass = a >= shallowDepth && b > shallowDepth ? "DEPMS" : areaClass;
                                        areaClass = a >= safetyDepth && b > safetyDepth ? "DEPMD" : areaClass;
                                        areaClass = a >= deepDepth && b > deepDepth ? "DEPDW" : areaClass;

                                        // Shallower classes get a higher priority offset: +3 for
                                        // DEPIT, +2 for DEPMS, +1 for DEPMD and DEPVS, and +0 for
                                        // DEPDW.
                                        switch(areaClass) {
                                            case "DEPIT":
                                                areaPriority += 3;
                                                break;
                                            case "DEPDW":
                                                areaPriority += 0;
                                                break;
                                            case "DEPMD":
                                                areaPriority += 1;
                                                break;
                                            case "DEPMS":
                                                areaPriority += 2;
                                                break;
                                            case "DEPVS":
                                                areaPriority += 1;
                                                break;
                                        }
                                        // The (byte) cast keeps only the low 8 bits, so a priority
                                        // outside -128..127 wraps around.
                                        areaPriority = (byte)areaPriority;

                                    } catch (Exception noAttributeException) {
                                        // no depth information
                                    }
                                }
                                if (f.type.name().equals("LNDARE")) {
                                    f.attributes.containsKey(AttributeCode.OBJNAM);
                                }
                                // The class tests run in a fixed order, and each applicable one
                                // replaces areaClass. A depth class is overridden by RESTRN, then
                                // TRAFIC, then CATHAF, or TRSHGD when CATHAF is absent.
                                if (f.attributes.containsKey(AttributeCode.RESTRN)) {
                                    code = AttributeCode.RESTRN;
                                    attr = f.attributes.get(code);
                                    areaClass = attr == null ? "RESTRN0" : "RESTRN" + AttributeFormatter.format(attr, code);
                                    // only the first of multiple values is used
                                    if (areaClass.contains(",")) {
                                        areaClass = areaClass.substring(0, areaClass.indexOf(","));
                                    }
                                }
                                if (f.attributes.containsKey(AttributeCode.TRAFIC)) {
                                    code = AttributeCode.TRAFIC;
                                    attr = f.attributes.get(code);
                                    areaClass = attr == null ? "TRAFIC3" : "TRAFIC" + AttributeFormatter.format(attr, code);
                                }
                                // CATHAF takes precedence over TRSHGD, so only one of the two ever
                                // sets the class.
                                if (f.attributes.containsKey(AttributeCode.CATHAF)) {
                                    code = AttributeCode.CATHAF;
                                    attr = f.attributes.get(code);
                                    areaClass = attr == null ? "" : "CATHAF" + AttributeFormatter.format(attr, code);
                                } else if (f.attributes.containsKey(AttributeCode.TRSHGD)) {
                                    code = AttributeCode.TRSHGD;
                                    attr = f.attributes.get(code);
                                    areaClass = attr == null ? "" : "TRSHGD" + AttributeFormatter.format(attr, code);
                                }

                                // The first tag pairs the object type name with the chosen class,
                                // for example LNDARE with "*" or DEPARE with DEPMS.
                                record.add(new Tag(f.type.name(), areaClass));

                                // The label comes from OBJNAM, else INFORM, else the depth range.
                                // DRVAL1=2.0 with DRVAL2=5.0 gives "2.0-5.0", and a single bound
                                // gives just that number.
                                code = AttributeCode.OBJNAM;
                                if (f.attributes.containsKey(code)) {
                                    Object value;
                                    String sval = "?";
                                    attr = f.attributes.get(code);
                                    value = attr.value;
                                    // OBJNAM values are turned into text by their runtime type.
                                    // Any other type leaves the placeholder "?".
                                    if (value instanceof  Double) {
                                        Double val = (Double) value;
                                        sval = Double.toString(val.doubleValue());
                                    } else if (value instanceof  Long) {
                                        Long val = (Long) value;
                                        sval = Long.toString(val.longValue());
                                    } else if (value instanceof  String) {
                                        sval = (String) value;
                                    } else if (value instanceof  ArrayList) {
                                        sval = "" + ((ArrayList)attr.value).toString();
                                    }
                                    record.add(new Tag("name", sval));
                                } else if (f.attributes.containsKey(AttributeCode.INFORM)) {
                                    Object value;
                                    String sval;
                                    attr = f.attributes.get(AttributeCode.INFORM);
                                    value = attr.value;
                                    // Unlike OBJNAM, any INFORM value that is not a Double, Long
                                    // or ArrayList is cast to String.
                                    if (value instanceof  Double) {
                                        Double val = (Double) value;
                                        sval = Double.toString(val.doubleValue());
                                    } else if (value instanceof  Long) {
                                        Long val = (Long) value;
                                        sval = Long.toString(val.longValue());
                                    } else if (value instanceof  ArrayList) {
                                        sval = "" + ((ArrayList)attr.value).toString();
                                    } else {
                                        sval = (String) value;
                                    }
                                    record.add(new Tag("name", sval));
                                } else if (f.attributes.containsKey(AttributeCode.DRVAL1) || f.attributes.containsKey(AttributeCode.DRVAL2)) {
                                    Attribute drv1 = f.attributes.get(AttributeCode.DRVAL1);
                                    Attribute drv2 = f.attributes.get(AttributeCode.DRVAL2);
                                    String sval = "-";
                                    if (drv1 != null || drv2 != null) {
                                        if (drv1 != null && drv2 == null) {
                                            sval = Double.toString((Double) drv1.value);
                                        } else if (drv1 == null && drv2 != null) {
                                            sval = Double.toString((Double)drv2.value);
                                        } else if (drv1 != null && drv2 != null) {
                                            sval = Double.toString((Double) drv1.value) + "-" + Double.toString((Double)drv2.value);
                                        }
                                    }
                                    record.add(new Tag("name", sval));
                                }

                                code = AttributeCode.ORIENT;
                                // The orient tag defaults to "0" when the key is present but maps
                                // to null.
                                if (f.attributes.containsKey(code)) {
                                    String sval = "0";
                                    if (( attr = f.attributes.get(code)) != null) {
                                        Double val = (Double)attr.value;
                                        sval = Double.toString(val.doubleValue());
                                    }
                                    record.add(new Tag("orient", sval));
                                }

                                // Each area becomes a single-ring TileGroup carrying the byte
                                // priority computed above.
                                TileGroup group = new TileGroup((byte) areaPriority, record, new LatLong[][]{points.toArray(new LatLong[0])}, null);

                                // showPolygonRing is reset after use because the variable is
                                // shared across features.
                                if (showPolygonRing) {
                                    overlayObjects.add(group);
                                    showPolygonRing = false;
                                } else {
                                    ArrayList<TileGroup> list2;
                                    // Buckets are created on first use for each zoom key.
                                    if ((list2 = pointsByPriority.get(zoomKey)) == null) {
                                        list2 = new ArrayList<>();
                                        pointsByPriority.put(zoomKey, list2);
                                    }
                                    list2.add(group);
                                }
                            }
                        }
                        break;

                    // Lines are assembled from edges exactly like area outlines. The differences
                    // are that the included flag is not checked, no closing point is added, and
                    // interior positions are skipped one by one rather than with continue.
                    case "LINE":
                        points = new ArrayList<>();

                        if (f.geometry.nodeRefs != null && f.geometry.nodeRefs.size() > 0) {

                            for (NodeRef id : f.geometry.nodeRefs) {
                                EdgeRef edge = chart.edges.get(id.id);
                                if (edge == null) {
                                    continue;
                                }

                                nodes = 0;
                                boolean insert = false;

                                if (!id.reversed) {
                                    Position p = chart.positions.get(edge.endId);
                                    if (p != null) {
                                        points.add(new LatLong(p.x, p.y));
                                    }
                                    nodes = points.size();
                                    insert = true;
                                } else {
                                    Position p = chart.positions.get(edge.startId);
                                    if (p != null) {
                                        points.add(new LatLong(p.x, p.y));
                                    }
                                }

                                if (edge.nodeIds.size() > 0) {
                                    for (Long nodeId : edge.nodeIds) {
                                        Position p = chart.positions.get(nodeId);
                                        if (p != null) {
                                            if (insert) {
                                                points.add(nodes, new LatLong(p.x, p.y));
                                            } else {
                                                points.add(new LatLong(p.x, p.y));
                                            }
                                        }
                                    }
                                }

                                if (!id.reversed) {
                                    Position p = chart.positions.get(edge.startId);
                                    if (p == null) {
                                        continue;
                                    }
                                    points.add(new LatLong(p.x, p.y));
                                } else {
                                    Position p = chart.positions.get(edge.endId);
                                    if (p == null) {
                                        continue;
                                    }
                                    points.add(new LatLong(p.x, p.y));
                                }
                            }

                            if (points.size() > 0) {

                                record = new ArrayList<>();
                                // colorClass is shared across features and must be reset here, or
                                // a line would inherit the previous feature's class.
                                colorClass = "*";

                                // UNKATT, when present, supplies the class text directly. CATSLC
                                // overrides it, and a CATSLC key mapped to null resets the class
                                // to "*".
                                if (f.attributes.containsKey(AttributeCode.UNKATT)) {
                                    if ((attr = f.attributes.get(AttributeCode.UNKATT)) != null) {
                                        colorClass = (String) attr.value;
                                    }
                                }
                                if (f.attributes.containsKey(AttributeCode.CATSLC)) {
                                    code = AttributeCode.CATSLC;
                                    if ((attr = f.attributes.get(code)) != null) {
                                        colorClass = "CATSLC" + AttributeFormatter.format(attr, code);
                                    } else {
                                        colorClass = "*";
                                    }
                                }

                                record.add(new Tag(f.type.name(), colorClass));

                                code = AttributeCode.OBJNAM;
                                if (f.attributes.containsKey(code)) {
                                    String sval = (attr = f.attributes.get(code)) == null ? "" : (String)attr.value;
                                    record.add(new Tag("name", sval));
                                }

                                // Lines take the fixed OverlayBase.GROUP_KIND priority instead of
                                // a computed one, and are stored in the same zoom buckets as
                                // areas.
                                TileGroup group = new TileGroup(OverlayBase.GROUP_KIND, record, new LatLong[][]{points.toArray(new LatLong[0])}, null);
                                ArrayList<TileGroup> list2;
                                if ((list2 = pointsByPriority.get(zoomKey)) == null) {
                                    list2 = new ArrayList<>();
                                    pointsByPriority.put(zoomKey, list2);
                                }
                                list2.add(group);
                            }
                        }
                        break;

                    // A point's location is looked up in this order: the isolated nodes table,
                    // then (for soundings only) the multi-point table, then chart.positions. The
                    // first hit ends the search.
                    case "POINT":
                        depth = 0;

                        LatLong loc = null;

                        if (f.geometry.nodeRefs != null && f.geometry.nodeRefs.size() > 0) {
                            Position p;
                            for (NodeRef id : f.geometry.nodeRefs) {

                                // Only isolated nodes and sounding points supply a depth. Other
                                // positions leave depth at 0.
                                if ((p = chart.nodes.get(id.id)) != null) {
                                    loc = new LatLong(p.x, p.y);
                                    depth = p.depth;
                                    break;
                                } else if (f.type == FeatureType.SOUNDG) {
                                    p = chart.lineNodes.get(id.id);
                                    EdgeRef edgeRef = chart.areaRefs.get(id.id);
                                    if (edgeRef != null) {
                                        for (long nodeId : edgeRef.nodeIds) {
                                            p = chart.lineNodes.get(nodeId);
                                            if (p != null) {
                                                loc = new LatLong(p.x, p.y);
                                                depth = p.depth;
                                                record = new ArrayList<>();
                                                record.add(new Tag(f.type.name(), "*"));
                                                record.add(new Tag("name", Double.toString(scaleDepth(depth))));
                                                TileKey key = new TileKey(OverlayBase.KEY_KIND, record, loc);
                                                ArrayList<TileKey> list2;
                                                if ((list2 = linesByPriority.get(zoomKey)) == null) {
                                                    list2 = new ArrayList<>();
                                                    linesByPriority.put(zoomKey, list2);
                                                }
                                                list2.add(key);
                                            }
                                        }
                                        continue;
                                    }

                                    p = chart.positions.get(id.id);
                                    if (p != null) {
                                        loc = new LatLong(p.x, p.y);
                                        depth = p.depth;
                                        break;
                                    }
                                } else {
                                    p = chart.positions.get(id.id);
                                    if (p != null) {
                                        loc = new LatLong(p.x, p.y);
                                        break;
                                    }
                                }
                            }
                        }
                        // A point that resolves to no position is dropped. continue here leaves
                        // the switch and moves on to the next feature.
                        if (loc == null) {
                            continue;
                        }
                        colorClass = f.type.name();
                        record = new ArrayList<>();

                        // A sounding carries only its type tag and scaled depth label. break skips
                        // the name, orientation and depth tags that other points receive.
                        if (f.type == FeatureType.SOUNDG) {
                            record.add(new Tag(colorClass, "*"));
                            record.add(new Tag("name", Double.toString(scaleDepth(depth))));

                            TileKey tileKey = new TileKey(OverlayBase.KEY_KIND, record, loc);
                            ArrayList<TileKey> list2;
                            if ((list2 = linesByPriority.get(zoomKey)) == null) {
                                list2 = new ArrayList<>();
                                linesByPriority.put(zoomKey, list2);
                            }
                            list2.add(tileKey);
                            break;
                        } else if (f.type == FeatureType.LNDELV) {
                            record.add(new Tag(colorClass, "*"));
                            code = AttributeCode.ELEVAT;
                            attr = f.attributes.get(code);
                            // Elevations are labelled with a leading caret, for example "^" + 25
                            // gives "^25".
                            record.add(new Tag("name", "^" + attr.value));
                        } else if (f.type == FeatureType.LIGHTS) {
                            // The light's class is the symbol-table description, or "*" when there
                            // is none.
                            String lightDescription = S57SymbolTable.buildDescription(f);
                            record.add(new Tag(colorClass, lightDescription != null ? lightDescription : "*"));
                            code = AttributeCode.SECTR1;
                            Attribute s1 = f.attributes.get(code);
                            code = AttributeCode.SECTR2;
                            Attribute s2 = f.attributes.get(code);
                            if (s1 != null && s2 != null) {
                                double s1value = (double) s1.value;
                                double s2value = (double) s2.value;
                                // The sector end is made larger than its start by adding 360 when
                                // needed. SECTR1=300 and SECTR2=20 give 300 and 380, and equal
                                // values give a full 360-degree sector. The int casts truncate the
                                // fractions.
                                s2value = s2value > s1value ? s2value : s2value + 360;

                                record.add(new Tag("sector_start", Integer.toString((int) s1value)));
                                record.add(new Tag("sector_end", Integer.toString((int) s2value)));
                            }
                            code = AttributeCode.HEIGHT;
                            Attribute heightAttr = f.attributes.get(code);
                            code = AttributeCode.VALNMR;
                            Attribute rangeAttr = f.attributes.get(code);
                            code = AttributeCode.SIGGRP;
                            Attribute sigGroup = f.attributes.get(code);
                            code = AttributeCode.SIGPER;
                            Attribute sigPeriod = f.attributes.get(code);
                            code = AttributeCode.LITCHR;
                            Attribute lightChar = f.attributes.get(code);
                            // textPre is reused for every light, so it is emptied first. If the
                            // values are the Doubles 6.0, 12.0 and 8.0 with SIGGRP "(2)" and no
                            // LITCHR, the label becomes "F(2) 6.0s 12.0m 8.0nm". Parts whose
                            // attributes are missing are left out.
                            textPre.setLength(0);
                            textPre.append(lightChar != null ? AttributeFormatter.formatCode(lightChar, code) : "F");
                            if (sigGroup != null) {
                                textPre.append(sigGroup.value);
                            }
                            textPre.append(" ");
                            if (sigPeriod != null) {
                                textPre.append(sigPeriod.value);
                                textPre.append("s ");
                            }
                            if (heightAttr != null) {
                                textPre.append(heightAttr.value);
                                textPre.append("m ");
                            }
                            if (rangeAttr != null) {
                                textPre.append(rangeAttr.value);
                                textPre.append("nm");
                            }
                            record.add(new Tag("name", textPre.toString()));
                        } else if (f.type == FeatureType.TOPMAR) {
                            // topmarks are placed after all buoys are known
                            if (topmarkFeatures == null) {
                                topmarkFeatures = new HashSet<Feature>();
                            }
                            topmarkFeatures.add(f);
                            break;
                        } else {
                            // Other point types get a type tag only when the symbol table gives a
                            // description. Without one, and without the optional tags below, the
                            // record stays empty and the point is not emitted.
                            String topmarkConfig = S57SymbolTable.buildDescription(f);
                            if (topmarkConfig != null) {
                                record.add(new Tag(colorClass, topmarkConfig));
                            }
                        }

                        code = AttributeCode.OBJNAM;
                        if (f.attributes.containsKey(code)) {
                            Attribute value = f.attributes.get(code);
                            // The OBJNAM label takes priority. WTWDIS supplies a numeric label
                            // only when OBJNAM is absent.
                            String sval = value == null ? "" : (String)value.value;

                            record.add(new Tag("name", sval));
                        } else if (f.attributes.containsKey(AttributeCode.WTWDIS)) {
                            Attribute value = f.attributes.get(AttributeCode.WTWDIS);
                            String sval = value == null ? "" : Double.toString((Double)value.value);
                            record.add(new Tag("name", sval));
                        }

                        if (f.attributes.containsKey(AttributeCode.ORIENT)) {
                            Attribute value = f.attributes.get(AttributeCode.ORIENT);
                            String sval = value != null ? Double.toString((Double)value.value) : "0";
                            record.add(new Tag("orient", sval));
                        }

                        if (f.attributes.containsKey(AttributeCode.VALSOU)) {
                            Attribute value = f.attributes.get(AttributeCode.VALSOU);
                            // Spot soundings (VALSOU) are scaled like sounding depths, so scale 1
                            // turns 3.47 into "3.4".
                            String sval = value != null ? "" + scaleDepth((Double) value.value) : "0";
                            record.add(new Tag("valsou", sval));
                        }

                        if (f.attributes.containsKey(AttributeCode.INFORM)) {
                            Attribute value = f.attributes.get(AttributeCode.INFORM);
                            String sval = value != null ? (String)value.value : "";
                            record.add(new Tag("inform", sval));
                        }

                        // Only points with at least one tag are emitted. Buoys are recorded in
                        // buoyPositions at this point, so a buoy whose record is empty cannot be
                        // matched by a topmark.
                        if (record.size() > 0) {
                            if (f.type == FeatureType.BOYCAR || f.type == FeatureType.BOYLAT || f.type == FeatureType.BOYSAW || f.type == FeatureType.BOYSPP) {
                                if (buoyPositions == null) {
                                    buoyPositions = new HashSet<LatLong>();
                                }
                                buoyPositions.add(loc);
                            }
                            TileKey key = new TileKey(OverlayBase.KEY_KIND, record, loc);
                            ArrayList<TileKey> list2;
                            if ((list2 = linesByPriority.get(zoomKey)) == null) {
                                list2 = new ArrayList<>();
                                linesByPriority.put(zoomKey, list2);
                            }
                            list2.add(key);
                        }
                        break;

                    default:
                        break;
                }
            }

            // The topmark pass repeats the SCAMIN-to-zoom mapping and the location lookup of the
            // main point pass for each deferred feature.
            if (topmarkFeatures != null) {
                for (Feature feature : topmarkFeatures) {
                    Attribute attr = feature.attributes.get(AttributeCode.SCAMIN);
                    Number list;

                    long scamin = 9999999;
                    try {
                        list = (Long) attr.value;
                        scamin = list.longValue();
                    } catch (Exception e) {
                        list = null;
                    }

                    zoomKey = MapManager.zoomForScale(scamin);

                    Position p;
                    LatLong loc = null;
                    if (feature.geometry.nodeRefs != null && feature.geometry.nodeRefs.size() > 0) {
                        for (NodeRef id : feature.geometry.nodeRefs) {

                            if ((p = chart.nodes.get(id.id)) != null) {
                                loc = new LatLong(p.x, p.y);
                                depth = p.depth;
                                break;
                            } else if (feature.type == FeatureType.SOUNDG) {
                                p = chart.lineNodes.get(id.id);

                                EdgeRef edgeRef = chart.areaRefs.get(id.id);
                                if (edgeRef != null) {
                                    for (long nodeId : edgeRef.nodeIds) {
                                        p = chart.lineNodes.get(nodeId);
                                        if (p != null) {
                                            loc = new LatLong(p.x, p.y);
                                            depth = p.depth;
                                            record = new ArrayList<>();
                                            record.add(new Tag(feature.type.name(), "*"));
                                            record.add(new Tag("name", Double.toString(scaleDepth(depth))));

                                            TileKey key = new TileKey(OverlayBase.KEY_KIND, record, loc);
                                            ArrayList<TileKey> list2;
                                            if ((list2 = linesByPriority.get(zoomKey)) == null) {
                                                list2 = new ArrayList<>();
                                                linesByPriority.put(zoomKey, list2);
                                            }
                                            list2.add(key);
                                        }
                                    }
                                    continue;
                                }

                                p = chart.positions.get(id.id);
                                if (p != null) {
                                    loc = new LatLong(p.x, p.y);
                                    depth = p.depth;
                                    break;
                                }
                                continue;
                            } else {
                                p = chart.positions.get(id.id);
                                if (p != null) {
                                    loc = new LatLong(p.x, p.y);
                                    break;
                                }
                            }
                        }
                    }
                    if (loc == null) {
                        continue;
                    }
                    record = new ArrayList<>();
                    colorClass = feature.type.name();
                    String topmarkConfig = S57SymbolTable.buildDescription(feature);
                    // A topmark at exactly the same coordinates as a recorded buoy gets its
                    // configuration prefixed with "BOY_". This lets it be drawn in the buoy
                    // variant rather than the beacon one.
                    if (feature.type == FeatureType.TOPMAR) {
                        // topmark on a buoy position
                        if (buoyPositions != null && buoyPositions.contains(loc)) {
                            topmarkConfig = StringUtils.concat("BOY_", topmarkConfig);
                        }
                    }
                    if (topmarkConfig != null) {
                        record.add(new Tag(colorClass, topmarkConfig));
                    }

                    // Unlike the main point pass, this pass stores the topmark key even when its
                    // record holds no tag.
                    TileKey tileKey = new TileKey(OverlayBase.KEY_KIND, record, loc);
                    ArrayList<TileKey> list2;
                    if ((list2 = linesByPriority.get(zoomKey)) == null) {
                        list2 = new ArrayList<>();
                        linesByPriority.put(zoomKey, list2);
                    }
                    list2.add(tileKey);
                }
            }
            // Release memory
            chart.features.clear();
            chart.extra.clear();
            chart.positions.clear();
            chart.nodes.clear();
            chart.edges.clear();
            if (buoyPositions != null) {
                buoyPositions.clear();
            }
            if (topmarkFeatures != null) {
                topmarkFeatures.clear();
            }
            chart = null;
            processed = true;
        }

        // Coverage overlays are returned regardless of zoom, while bucket contents are filtered by
        // their minimum zoom.
        groups.addAll(overlayObjects);

        for (Map.Entry<Integer, ArrayList<TileKey>> entry :  linesByPriority.entrySet()) {
            if (entry.getKey() <= zoom) {
                keys.addAll(entry.getValue());
            }
        }
        for (Map.Entry<Integer, ArrayList<TileGroup>> entry :  pointsByPriority.entrySet()) {
            if (entry.getKey() <= zoom) {
                groups.addAll(entry.getValue());
            }
        }

    }


    /**
     * Clear hashtable with key names
     */
    public final void clearKeyNames() {
        // Does nothing when there is no chart or it holds no key-name map.
        if (chart == null) {
            return;
        }
        if (chart.keyNames == null) {
            return;
        }

        chart.keyNames.clear();
    }

    public final long getEditionDate() {
        return editionDate;
    }

    public final String getChartDescription() {
        return chartDescription;
    }

    /**
     * Scales a depth and truncates it toward zero to one decimal place. With scale 1, 12.37
     * becomes 123.7, then 123, then 12.3, and -0.56 becomes -5.6, then -5, then -0.5.
     */
    public final double scaleDepth(double mDepth) {
        double d2;
        int i;
        d2 = mDepth * 10 * scale;
        i = (int) d2;
        return (double) i / 10;
    }

    /**
     * Copies the chart's bounds into the caller's rectangle. When the chart is absent, including
     * after collectObjects has dropped it, all four edges become 0.
     */
    public final void fillBounds(final RectF bounds)
    {
        if (chart != null) {
            bounds.left = (float)chart.bounds.left;
            bounds.right = (float)chart.bounds.right;
            bounds.bottom = (float)chart.bounds.bottom;
            bounds.top = (float)chart.bounds.top;
        } else {
            bounds.left = bounds.right = bounds.top = bounds.bottom = (float)0.0;
        }
    }

    /**
     * Returns a new list of the key names of a decoded catalog, in the map's iteration order. It
     * returns null when there is no chart or no key-name map.
     */
    public final ArrayList getKeyNames() {
        if (chart == null) {
            return null;
        }
        if (chart.keyNames == null) {
            return null;
        }

        ArrayList<String> keyNames = new ArrayList<>();

        for (Map.Entry<String, Bounds> entry : chart.keyNames.entrySet()) {
            keyNames.add(entry.getKey());
        }

        return keyNames;
    }

    /**
     * Returns "" once the chart is gone, even though the chartName field still keeps the name
     * copied at load time.
     */
    public final String getChartName() {
        if (chart == null) {
            return "";
        }

        return chartName;
    }

    /**
     * Creates the chart holder on first use so records can be added before any file is loaded,
     * then passes the fields on to ChartData.storeRecord.
     */
    public final void addRecord(String key, String name, String lon, String lat, String bbox, int index) {

        if (chart == null) {
            chart = new ChartData();
        }
        chart.storeRecord(key, name, lon, lat, bbox, index);
    }

    /**
     * Decodes the chart named by the "file" argument and returns true only if opening, decoding,
     * update merging and closing all succeed. When catalog is true, the contents of a cell are
     * cleared after its metadata is copied. Any exception in the main block is logged, closes the
     * stream, releases the chart and yields false.
     */
    public final boolean loadChart(Bundle arguments, boolean catalog) {
        // Without a "file" argument the default name fails the existence check below, so the
        // method returns false.
        String fileName = arguments.getString("file", "xxx");
        arguments.getString("dir", "null");

        // Resetting processed makes the next collectObjects convert the newly loaded chart.
        processed = false;
        fullDecode = catalog;

        updateDate = 1;
        shallowDepth = 1.5;
        safetyDepth = 2;
        deepDepth = 5;

        shallowDepth = FileUtils.readShallowDepth(AFTrack.getAppContext());
        safetyDepth = FileUtils.readSafetyDepth(AFTrack.getAppContext());
        deepDepth = FileUtils.readDeepDepth(AFTrack.getAppContext());

        // The zoom-bucket maps are created once and reused by later loads. Their contents are
        // removed only by clearCollections.
        if (pointsByPriority == null) {
            pointsByPriority = new HashMap<>();
            linesByPriority = new HashMap<>();
        }

        InputStream stream = null;

        try {

            // A content URI is checked through DocumentFile. A null DocumentFile throws, and the
            // outer catch turns that into false. A missing, non-file or unreadable document
            // returns false directly.
            if (fileName.startsWith("content:")) {

                DocumentFile  file = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(fileName));

                if (file == null) {
                    throw new IllegalArgumentException("mapFile must not be null");
                } else if (!file.exists()) {
                    Log2.info("S57FileReader", "not exists " + fileName);
                    return false;
                } else if (!file.isFile()) {
                    Log2.info("S57FileReader", "not isFile " + fileName);
                    return false;
                } else if (!file.canRead()) {
                    Log2.info("S57FileReader", "not canRead " + fileName);
                    return false;
                }

                // chartFile stays null for URIs because update files are found by file path, which
                // a content URI does not provide.
                chartFile = null;
                stream = AFTrack.getAppContext().getContentResolver().openInputStream(Uri.parse(fileName));
            } else {
                File file = new File(fileName);
                chartFile = file;

                if (!file.exists()) {
                    Log2.info("S57FileReader", "not exists " + file.getAbsolutePath());
                    return false;
                }
                if (!file.isFile()) {
                    Log2.info("S57FileReader", "not isFile");
                    return false;
                }
                if (!file.canRead()) {
                    Log2.info("S57FileReader", "not canRead " + file.getAbsolutePath());
                    return false;
                }

                stream = new FileInputStream(file);
            }

            // A file ending in .031 is treated as a catalog and always fully decoded. Decode
            // errors here are only logged, so whatever was decoded before the failure is kept. The
            // dates, name and description fields are not updated for a catalog.
            if (fileName.endsWith(".031")) {

                boolean debugEnabled = ChartDecoder.debug;

                chart = new ChartData();
                Log2.info("S57FileReader", "decode catalog " + fileName);

                long scope = ChartDecoder.sequence;

                try {
                    ChartDecoder.decode(stream, chart, true);
                } catch (Exception e1) {
                    Log2.info("S57FileReader", "decode catalog " + e1.getMessage());
                }

                if (chart.keyNames != null) {
                    long time = System.currentTimeMillis();

                    // The key-name map is replaced by a copy built in EntryComparator order.
                    chart.keyNames = sortByKey(chart.keyNames);

                    Log2.info("S57", "endFile 4 " + (System.currentTimeMillis() - time) + "ms");
                }


            } else {
                boolean debugEnabled = ChartDecoder.debug;

                chart = new ChartData();

                long time = System.currentTimeMillis();
                long scope = ChartDecoder.sequence;

                // Unlike the catalog case, a cell decode error is rethrown. The outer catch then
                // releases the chart and returns false.
                try {
                    ChartDecoder.decode(stream, chart, fullDecode);
                } catch (Exception e1) {
                    Log2.info("S57FileReader", "decodeChart: " + e1.getMessage());
                    throw e1;
                }

                Log2.info("S57FileReader", "decode s57: " + (System.currentTimeMillis() - time) + "ms");

                editionDate = chart.editionDate;
                updateDate = chart.updateDate;
                chartName = chart.chartName;
                chartDescription = chart.chartDescription;

                // For catalog scans only the metadata copied above is kept, and the decoded
                // contents are discarded at once.
                if (catalog) {
                    chart.clearAll();
                }

                // apply the update files .001 to .009 of a base cell
                if (chartFile != null && chartFile.getName().endsWith(".000") && useUpdates && !catalog) {
                    // Update files are tried for numbers 1 through 9 in turn. A missing or
                    // unreadable number is skipped instead of ending the search.
                    int wfsUpdatecount = 1;

                    while (wfsUpdatecount < 10) {

                        int fnLength = chartFile.getAbsolutePath().length();
                        // The update name replaces the last character of the base path. For
                        // example, ".../C1.000" becomes ".../C1.001" on the first pass and
                        // ".../C1.009" on the last.
                        String wfsFile = chartFile.getAbsolutePath().substring(0, fnLength- 1) + wfsUpdatecount;
                        File file = new File(wfsFile);
                        if (file.exists() && file.canRead()) {
                            file.getName();
                            file.canRead();

                            // Each update is decoded into its own ChartData. nodes, positions and
                            // features refer to that update's tables so they can be read while
                            // merging.
                            ChartData update = new ChartData();
                            LongSparseArray<Position> nodes = update.nodes;
                            LongSparseArray<Position> positions = update.positions;
                            LongSparseArray<Feature> features = update.features;

                            long scope2 = ChartDecoder.sequence;

                            // A failed update decode is logged, and the merge below still runs on
                            // whatever part of the update was decoded.
                            try {
                                FileInputStream stream2 = new FileInputStream(file);
                                try {
                                    ChartDecoder.decode(stream2, update, false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        stream2.close();
                                    } catch (FileNotFoundException e) {
                                        Log2.info("S57FileReader", "decodeChart: " + e.getMessage());
                                    }
                                }
                            } catch (Exception ex) {
                                Log2.info("S57FileReader", "decodeChart: " + ex.getMessage());
                            }

                            chart.version.compareTo(update.version);
                            // only newer updates are applied
                            if (chart.version.compareTo(update.version) == -1) {
                                Feature f;
                                for (int i = 0, length = features.size(); i < length; i++) {
                                    f = features.get(features.keyAt(i));

                                    Feature f2 = chart.features.get(f.id);
                                    // line features and areas without edges are removed
                                    if (f.geometry.primitive == Geometry.Primitive.LINE || (f.geometry.primitive == Geometry.Primitive.AREA && f.geometry.nodeRefs.size() == 0)) {
                                        chart.features.remove(f.id);
                                    } else if (f2 == null) {

                                        for (NodeRef id : f.geometry.nodeRefs) {
                                            if (f.id == 3893) {
                                                f.id = 3893;
                                            }

                                            // For soundings, the update's multi-point reference is
                                            // copied. Entries of type 5 keep their depth through
                                            // putSounding, and all other entries are stored as
                                            // plain positions.
                                            if (f.type == FeatureType.SOUNDG) {
                                                EdgeRef e = update.areaRefs.get(id.id);
                                                if (e != null) {
                                                    chart.areaRefs.put(id.id, e);
                                                    Position p;

                                                    for (long key : e.nodeIds) {
                                                        p = update.lineNodes.get(key);
                                                        if (p != null) {
                                                            // type 5 entries carry a sounding depth
                                                            if (p.type == 5) {
                                                                chart.putSounding(key, p.x, p.y, p.depth);
                                                            } else {
                                                                chart.putPosition(key, p.x, p.y, p.type);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {

                                                // A reference that is an isolated node in the update
                                                // is copied into the chart's positions under the
                                                // same id.
                                                Position p = nodes.get(id.id);
                                                if (p != null) {
                                                    if (p.type == 2) {
                                                        chart.putPosition(id.id, p.x, p.y, p.type);
                                                    } else {
                                                        chart.putPosition(id.id, p.x, p.y, p.type);
                                                    }
                                                } else {
                                                    EdgeRef e = update.edges.get(id.id);

                                                    if (e != null) {
                                                        // The start, end and interior node ids are set on
                                                        // the new edge here, while the update's interior node
                                                        // positions are copied into the chart.
                                                        chart.currentEdge = new EdgeRef();
                                                        // Registering the edge under the reference id
                                                        // replaces any base edge already stored with that
                                                        // id.
                                                        chart.edges.put(id.id, chart.currentEdge);
                                                        chart.currentEdge.startId = e.startId;
                                                        chart.currentEdge.endId = e.endId;
                                                        chart.currentEdge.nodeIds.addAll(e.nodeIds);

                                                        // Start, interior and end positions are copied only
                                                        // when the update contains them. A missing one is
                                                        // left for the chart to resolve, or to skip during
                                                        // conversion.
                                                        Position p2 = positions.get(e.startId);
                                                        if (p2 != null) {
                                                            chart.putPosition(e.startId, p2.x, p2.y, p2.type);
                                                        }

                                                        for (Long nodeId : e.nodeIds) {
                                                            p2 = positions.get(nodeId);
                                                            if (p2 != null) {
                                                                chart.putPosition(nodeId, p2.x, p2.y, p2.type);
                                                            }
                                                        }

                                                        p2 = positions.get(e.endId);
                                                        if (p2 != null) {
                                                            chart.putPosition(e.endId, p2.x, p2.y, p2.type);
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                        // The new feature is stored under its own id, so the
                                        // conversion pass will pick it up.
                                        chart.features.put(f.id, f);

                                    } else {
                                        // existing feature: take over the updated attribute values
                                        try {
                                            Objects.toString(f2.attributes);
                                            Objects.toString(f.attributes);

                                            // An update that changes the primitive of an existing
                                            // feature is ignored.
                                            if (f.geometry.primitive != f2.geometry.primitive) {
                                                continue;
                                            }


                                            for (Map.Entry<AttributeCode, Attribute> entry : f.attributes.entrySet()) {
                                                Attribute feat = f2.attributes.get(entry.getKey());
                                                Objects.toString(entry.getKey());
                                                Objects.toString(entry.getValue().value);
                                                Objects.toString((feat != null) ? feat.value : "no val");

                                                // Only attribute codes the base feature already has
                                                // are overwritten. Codes that appear only in the
                                                // update are not added.
                                                if (feat != null) {
                                                    feat.value = entry.getValue().value;
                                                }
                                            }

                                            if (f.geometry.nodeRefs != null && f.geometry.nodeRefs.size() > 0) {

                                                if (f.type == FeatureType.SOUNDG) {
                                                    Log2.info("S57FileReader", "no sound data");
                                                } else {
                                                    // Geometry is updated only for a feature with
                                                    // exactly one node reference on both sides: the base
                                                    // node is moved to the update's coordinates. If the
                                                    // base node cannot be found, the exception is
                                                    // handled by the catch below. Other shapes are only
                                                    // logged.
                                                    if (f.geometry.nodeRefs.size() == 1 && f2.geometry.nodeRefs.size() == 1) {
                                                        Position p = nodes.get(f.geometry.nodeRefs.get(0).id);
                                                        if (p != null) {
                                                            Position p2 = chart.nodes.get(f2.geometry.nodeRefs.get(0).id);
                                                            p2.x = p.x;
                                                            p2.y = p.y;
                                                        }
                                                    } else {
                                                        Log2.info("S57FileReader", "no pos data " + f.id + ": " + f.geometry.nodeRefs.size() + " " + f2.geometry.nodeRefs.size());
                                                    }
                                                }

                                            }

                                        } catch (Exception uex) {
                                            // Any error while changing an existing feature
                                            // discards the whole chart, closes the base stream and
                                            // makes the load fail.
                                            Log2.info("S57FileReader", "Error generation");
                                            uex.printStackTrace();
                                            releaseChart();
                                            closeStream(stream);

                                            return false;
                                        }
                                    }
                                }
                            }
                            // The update's tables are emptied after merging, whether or not its
                            // version was accepted.
                            update.clearAll();
                        }
                        wfsUpdatecount ++;
                    }

                    Log2.info("S57FileReader", "decode s57 updates: " + (System.currentTimeMillis() - time) + "ms");


                }
            }


        }  catch (Exception ex) {
            // Any failure in opening, decoding or merging ends here. The stream is closed and the
            // chart released before false is returned.
            Log2.info("S57FileReader", "Error generation");
            ex.printStackTrace();
            closeStream(stream);

            releaseChart();

            return false;
        }
        try {
            // On success the base stream is closed here. A failure to close still releases the
            // chart and makes the load return false.
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e1) {
            Log2.info("S57FileReader", "Error generation");
            e1.printStackTrace();

            releaseChart();

            return false;
        }
        return true;
    }

    /**
     * Closes a possibly null stream and only logs an IOException, so error paths can call it
     * without their own handling.
     */
    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log2.info("S57FileReader", "close: " + e.getMessage());
            }
        }
    }

    /**
     * Copies the entries of hm into a list, sorts them with EntryComparator(1, this), and puts
     * them into a new SensorFactors in that order. hm itself is not modified, and the caller
     * replaces its reference with the result.
     */
    public final SensorFactors sortByKey(SensorFactors hm) {
        // Create a list from elements of HashMap
        List<Map.Entry<String, Bounds>> list =
                new LinkedList<Map.Entry<String, Bounds>>(hm.entrySet());

        // Sort the list
        Collections.sort(list, new EntryComparator(1, this));

        // put data from sorted list to hashmap
        SensorFactors temp = new SensorFactors(0);
        for (Map.Entry<String, Bounds> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }
}
