package chart.s57;

import java.util.ArrayList;

/**
 * An edge vector record: its start and end connected nodes and the keys of its inner points in
 * ChartData.positions. For a multi-point sounding node it lists the keys of its soundings in
 * ChartData.lineNodes.
 */
public final class EdgeRef {
	public long startId;
	public long endId;
	public final ArrayList<Long> nodeIds = new ArrayList<>();
}
