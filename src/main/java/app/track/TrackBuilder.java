package app.track;

/**
 * Keeps one copy of the last point added; addPoint overwrites it instead of appending.
 */
public final class TrackBuilder
{
	public TrackPoint t;
	public int count;
	/** Bearing from the current route point to the next one. */
	public double heading;
	/** Distance from the current route point to the next one. */
	public double nextPointDistance;
	/** Distance along the route to the next turn instruction. */
	public double turnDistance;

	public TrackBuilder()
	{
		t = null;
		heading = 0;
		nextPointDistance = 0;
		turnDistance = 0;
	}

	public final TrackPoint getTrack()
	{
		if (t == null)
			t = new TrackPoint();
		return t;
	}

	public final void addPoint(TrackPoint pt)
	{
		if (t == null)
			t = new TrackPoint();
		t.copyFrom(pt);
	}
}
