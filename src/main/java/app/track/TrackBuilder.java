package app.track;

/**
 * Keeps one copy of the last point added; addPoint overwrites it instead of appending.
 */
public final class TrackBuilder
{
	public TrackPoint t;
	public int count;
	public double x;
	public double y;
	public double z;

	public TrackBuilder()
	{
		t = null;
		x = 0;
		y = 0;
		z = 0;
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
