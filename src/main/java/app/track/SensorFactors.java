/*
 * Maps sensor names to factors; the no-argument constructor adds two pressure sensors at 0.05.
 */
package app.track;

import java.util.HashMap;

public final class SensorFactors<V>
extends
HashMap<String, V>
{
	public SensorFactors()
	{
		V f = (V) Float.valueOf(0.05F);
		put("BMP180 Pressure sensor", f);
		put("BMP280 pressure", f);
	}

	public SensorFactors(int unused)
	{
	}
}
