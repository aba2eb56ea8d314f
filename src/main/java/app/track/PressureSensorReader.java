/*
 * Looks up the device's default pressure sensor through the app context and stores the factor that
 * pressureSensorNames holds for its name in multiply. When there is no context, no sensor, no
 * entry for the name, or the lookup throws, multiply stays -1.
 */
package app.track;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.log.RollingAverage;
import app.ui2.ExportAction;

import de.dortetia.aftrack.AFTrack;

import java.util.ArrayList;

//the pressure sensor of the device is looked up by its name in the known sensor factors
public final class PressureSensorReader 
{
	public static final SensorFactors pressureSensorNames = new SensorFactors();
	public final float multiply;
	public double minValue2;

	public PressureSensorReader() 
	{
		new RollingAverage(5);
		new RollingAverage(5);
		new RollingAverage(3);
		new ExportAction();
		float factor = -1;
		minValue2 = -9999;

		new ArrayList<Float>(5);
		new ArrayList<Float>(5);
		new ArrayList<Float>(5);

		try
		{
			if(AFTrack.getAppContext() != null)
			{
				SensorManager sensorManager = (SensorManager)AFTrack.getAppContext().getSystemService(Context.SENSOR_SERVICE);
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				if(sensor != null)
				{
					String sensorName = sensor.getName();
					// The table's values are cast to Float, so each entry for a sensor name must
					// hold one.
					Float fl = (Float)pressureSensorNames.get(sensorName);
					if(fl != null)
					{
						factor = fl.floatValue();
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		multiply = factor;
	}
}
