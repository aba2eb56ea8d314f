package app.engine;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Statistics of one routed track, gathered from the router's way and node tags: counts of
 * obstacles on the way, the lowest bridge clearance (9999 while none was seen), and per-tag
 * lengths by node kind, way type, surface and smoothness.
 */
public final class RouteStats {
    public int ferries;
    public int fords;
    public int tollRoads;
    public int steps;
    public int locks;
    public int weirs;
    public int portages;
    public int gates;
    public int barriers;
    public int cables;
    public int railwayCrossings;
    public int fixedBridges;
    public int openedBridges;
    public double minBridgeHeight = 9999.0;
    public final TreeMap nodeStats = new TreeMap();
    public final TreeMap wayStats = new TreeMap();
    public final HashMap surfaceStats = new HashMap();
    public final HashMap smoothnessStats = new HashMap();
    public final HashMap distances = new HashMap();
}
