package chart.s57;

/**
 * A coordinate of a cell: x latitude and y longitude in degrees, the depth of a sounding and the
 * kind of record it came from (ChartData.NODE_ISOLATED ... ChartData.SOUNDING).
 */
public final class Position {
	public double x;
	public double y;
	public double depth;
	public int type;

	public Position(double x, double y, double depth, int type) {
		this.x = x;
		this.y = y;
		this.depth = depth;
		this.type = type;
	}
}
