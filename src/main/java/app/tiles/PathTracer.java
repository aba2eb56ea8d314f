package app.tiles;

/**
 * Matches points (for example the waypoints of a route) to the decoded network: for each point it
 * keeps the nearest position on the links traced so far and its distance. A link is traced with
 * covers (start, end; false when no point is within radius of the link's box), drawLine for each
 * stretch from (lastX, lastY), the caller moving lastX/lastY on, and finish for the last stretch
 * to the end.
 */
public final class PathTracer {
	public final int[] pointX;
	public final int[] pointY;
	public final int radius;
	/** Nearest position found per point, and its distance (Double.MAX_VALUE while none). */
	public final int[] matchX;
	public final int[] matchY;
	public final double[] matchDistance;
	public int lastX;
	public int lastY;
	public int endX;
	public int endY;

	public PathTracer(int[] pointX, int[] pointY, int radius) {
		this.pointX = pointX;
		this.pointY = pointY;
		this.radius = radius;
		matchX = new int[pointX.length];
		matchY = new int[pointX.length];
		matchDistance = new double[pointX.length];
		java.util.Arrays.fill(matchDistance, Double.MAX_VALUE);
	}

	public final boolean covers(int x1, int y1, int x2, int y2) {
		int minX = Math.min(x1, x2) - radius;
		int maxX = Math.max(x1, x2) + radius;
		int minY = Math.min(y1, y2) - radius;
		int maxY = Math.max(y1, y2) + radius;
		for (int i = 0; i < pointX.length; i++) {
			if (pointX[i] >= minX && pointX[i] <= maxX && pointY[i] >= minY && pointY[i] <= maxY) {
				lastX = x1;
				lastY = y1;
				endX = x2;
				endY = y2;
				return true;
			}
		}
		return false;
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double length2 = dx * dx + dy * dy;
		for (int i = 0; i < pointX.length; i++) {
			double t = length2 == 0 ? 0 : ((pointX[i] - x1) * dx + (pointY[i] - y1) * dy) / length2;
			t = Math.max(0, Math.min(1, t));
			double px = x1 + t * dx;
			double py = y1 + t * dy;
			double distance = Math.hypot(pointX[i] - px, pointY[i] - py);
			if (distance <= radius && distance < matchDistance[i]) {
				matchDistance[i] = distance;
				matchX[i] = (int) Math.round(px);
				matchY[i] = (int) Math.round(py);
			}
		}
	}

	public final void finish() {
		drawLine(lastX, lastY, endX, endY);
	}
}
