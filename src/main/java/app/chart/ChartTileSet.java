package app.chart;

import java.util.ArrayList;

/**
 * Holds a tile list with its x/y range, zoom and chart scale. It has fields only, no logic.
 */
public final class ChartTileSet
{
    public ArrayList tiles;
    public int maxTileX, maxTileY;
    public int minTileX, minTileY;
    public int zoom;
    public int scale;
}
