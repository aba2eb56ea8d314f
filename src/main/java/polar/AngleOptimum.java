package polar;

// Best VMG angles for one wind speed
public final class AngleOptimum
{
	/**
	 * Whole degrees, 1 to 89 upwind and 90 to 180 downwind; 0 when no positive VMG was found.
	 */
	public int upwindAngle;
	public int downwindAngle;
}
