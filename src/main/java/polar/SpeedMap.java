package polar;

import java.util.Hashtable;

// Table keyed by wind speed

public final class SpeedMap extends Hashtable
{
	/**
	 * The argument is not passed on, so every instance uses Hashtable defaults.
	 */
	public SpeedMap(int loadFactor)
	{
		super();
	}
}
