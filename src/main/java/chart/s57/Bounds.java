package chart.s57;

/**
 * The extent of a cell in degrees, with its compilation scale and its level (the navigational
 * purpose digit of an ENC cell name, 1 overview .. 6 berthing).
 */
public final class Bounds {
	public double north;
	public double south;
	public double east;
	public double west;
	public int scale;
	public int level;
}
