package com.brinotor.android.nms;

import com.brinotor.android.nms.core.JNIHelper;

/**
 * Model that delivers setting values according to its type.
 */
public class NMSMapSettings
{
    /**
     * The int fields hold raw codes that the getters turn into NMSEnum values, and codes a getter
     * doesn't know fall to its default branch. Each Min/Max pair is the allowed range for the
     * matching value, but nothing in this class clamps or checks the value against it.
     */
    protected int mapTypeInt;
    protected int mapModeInt;
    protected int depthUnitInt;
    protected int speedUnitInt;
    protected int distanceUnitInt;
    protected int depthContoursDensityInt;
    protected boolean easyViewEnabled;
    protected int depthContours;
    private int depthContoursMin;
    private int depthContoursMax;
    protected boolean depthContoursAll;
    protected int depthAreas;
    private int depthAreasMin;
    private int depthAreasMax;
    protected int poolWaterLevel;
    private int poolWaterLevelMin;
    private int poolWaterLevelMax;
    protected int shallowDepthLimit;
    private int shallowDepthLimitMin;
    private int shallowDepthLimitMax;
    protected boolean seabedAreaEnabled;
    protected boolean fishingModeEnabled;
    protected int fishingAreaRangeLower;
    private int fishingAreaRangeLowerMin;
    private int fishingAreaRangeLowerMax;
    protected int fishingAreaRangeUpper;
    private int fishingAreaRangeUpperMin;
    private int fishingAreaRangeUpperMax;
    
    /**
     * This copies every field one by one, so a new field has to be added here too, or copies keep
     * 0 or false for it. A null argument throws NullPointerException.
     */
    public NMSMapSettings(NMSMapSettings mapSettings) {
    	this.mapTypeInt = mapSettings.mapTypeInt;
    	this.mapModeInt = mapSettings.mapModeInt;
    	this.depthUnitInt = mapSettings.depthUnitInt;
    	this.speedUnitInt = mapSettings.speedUnitInt;
    	this.distanceUnitInt = mapSettings.distanceUnitInt;
    	this.depthContoursDensityInt = mapSettings.depthContoursDensityInt;
    	this.easyViewEnabled = mapSettings.easyViewEnabled;
    	this.depthContours = mapSettings.depthContours;
    	this.depthContoursMin = mapSettings.depthContoursMin;
    	this.depthContoursMax = mapSettings.depthContoursMax;
    	this.depthContoursAll = mapSettings.depthContoursAll;
    	this.depthAreas = mapSettings.depthAreas;
    	this.depthAreasMin = mapSettings.depthAreasMin;
    	this.depthAreasMax = mapSettings.depthAreasMax;
    	this.poolWaterLevel = mapSettings.poolWaterLevel;
    	this.poolWaterLevelMin = mapSettings.poolWaterLevelMin;
    	this.poolWaterLevelMax = mapSettings.poolWaterLevelMax;
    	this.shallowDepthLimit = mapSettings.shallowDepthLimit;
    	this.shallowDepthLimitMin = mapSettings.shallowDepthLimitMin;
    	this.shallowDepthLimitMax = mapSettings.shallowDepthLimitMax;
    	this.seabedAreaEnabled = mapSettings.seabedAreaEnabled;
    	this.fishingModeEnabled = mapSettings.fishingModeEnabled;
    	this.fishingAreaRangeLower = mapSettings.fishingAreaRangeLower;
    	this.fishingAreaRangeLowerMin = mapSettings.fishingAreaRangeLowerMin;
    	this.fishingAreaRangeLowerMax = mapSettings.fishingAreaRangeLowerMax;
    	this.fishingAreaRangeUpper = mapSettings.fishingAreaRangeUpper;
    	this.fishingAreaRangeUpperMin = mapSettings.fishingAreaRangeUpperMin;    	
    	this.fishingAreaRangeUpperMax = mapSettings.fishingAreaRangeUpperMax;    	
    }
    
    /**
     * No Java code here calls this. Instances come from the copy constructor or from
     * mapSettings().
     */
    private NMSMapSettings()
    {
    }
    
    /**
     * This is native, so it must not run before the native side is ready.
     */
    private static native NMSMapSettings createDefaultMapSettings();

    /**
     * JNIHelper.check() runs before the native call. Each call builds a fresh default object, so
     * changes to an earlier result are not seen here.
     */
    public static NMSMapSettings mapSettings() {
        JNIHelper.check();
        return createDefaultMapSettings();
    }
    
	/**
	 * Value defined in the range.
	 * Range between {@link #getDepthAreasMin()} and {@link #getDepthAreasMax()}.
	 * @return
	 */
	public int getDepthAreas()
	{
		return depthAreas;
	}

	/**
	 * Maximum value for depth areas range.
	 * @return
	 */
	public int getDepthAreasMax()
	{
		return depthAreasMax;
	}

	/**
	 * Minimum value for depth areas range.
	 * @return
	 */
	public int getDepthAreasMin()
	{
		return depthAreasMin;
	}

	/**
	 * Value defined in the range.
	 * Range between {@link #getDepthContoursMin()} and {@link #getDepthContoursMax()}.
	 * @return
	 */
	public int getDepthContours()
	{
		return depthContours;
	}
	
	/**
	 * Depth Contours density levels.
	 * @return
	 */
	public NMSEnum.NMSDepthContoursDensity getDepthContoursDensity()
	{
	    // Codes 0 to 2 map to named levels. Every other value, negatives included, becomes
	    // VeryHigh, so 3 and 99 both give VeryHigh.
	    switch (depthContoursDensityInt)
	    {
	        case 0:
	            return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityLow;
	        case 1:
	            return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityMedium;
	        case 2:
	            return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityHigh;
	        default:
	            return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityVeryHigh;
	    }
	}

	/**
	 * Maximum value for depth contours range.
	 * @return
	 */
	public int getDepthContoursMax()
	{
		return depthContoursMax;
	}

	/**
	 * Minimum value for depth contours range.
	 * @return
	 */
	public int getDepthContoursMin()
	{
		return depthContoursMin;
	}

	/**Returns the depth unit type.
	 * @return NMSDepthUnit type.<br>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSDepthUnit#NMSDepthUnitMeters NMSDepthUnitMeters} = 0;<br>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSDepthUnit#NMSDepthUnitFeet NMSDepthUnitFeet} = 1;<br>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSDepthUnit#NMSDepthUnitFathoms NMSDepthUnitFathoms} = 2;<br>
	 */
	public NMSEnum.NMSDepthUnit getDepthUnit()
	{
	    // Only 1 and 2 are matched. Code 0 and any unknown code such as -1 give meters.
	    switch (depthUnitInt)
	    {
	        case 1:
	            return NMSEnum.NMSDepthUnit.NMSDepthUnitFeet;
	        case 2:
	            return NMSEnum.NMSDepthUnit.NMSDepthUnitFathoms;
	        default:
	            return NMSEnum.NMSDepthUnit.NMSDepthUnitMeters;
	    }
	}
	
	/**Returns the distance unit type.
	 * @return NMSDistanceUnit type.<br>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSDistanceUnit#NMSDistanceUnitKilometers NMSDistanceUnitKilometers} = 0;<br>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSDistanceUnit#NMSDistanceUnitNauticalMiles NMSDistanceUnitNauticalMiles} = 1;<br>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSDistanceUnit#NMSDistanceUnitStatuteMiles NMSDistanceUnitStatuteMiles} = 2;<br>
	 */
	public NMSEnum.NMSDistanceUnit getDistanceUnit()
	{
	    // Code 0 and any unknown code give kilometers.
	    switch (distanceUnitInt)
	    {
	        case 1:
	            return NMSEnum.NMSDistanceUnit.NMSDistanceUnitNauticalMiles;
	        case 2:
	            return NMSEnum.NMSDistanceUnit.NMSDistanceUnitStatuteMiles;
	        default:
	            return NMSEnum.NMSDistanceUnit.NMSDistanceUnitKilometers;
        }		
	}

	/**
	 * Value defined in the range.
	 * Range between {@link #getFishingAreaRangeLowerMin()} and {@link #getFishingAreaRangeLowerMax()}.
	 * @return
	 */
	public int getFishingAreaRangeLower()
	{
		return fishingAreaRangeLower;
	}
	
	/**
	 * Maximum value for fishing area range.
	 * @return
	 */
	public int getFishingAreaRangeLowerMax()
	{
		return fishingAreaRangeLowerMax;
	}

	/**
	 * Minimum value for fishing area range.
	 * @return
	 */
	public int getFishingAreaRangeLowerMin()
	{
		return fishingAreaRangeLowerMin;
	}

	/**
	 * Value defined in the range.
	 * Range between {@link #getFishingAreaRangeUpperMin()} and {@link #getFishingAreaRangeUpperMax()}.
	 * @return
	 */
	public int getFishingAreaRangeUpper()
	{
		return fishingAreaRangeUpper;
	}

	/**
	 * Maximum value for fishing area range.
	 * @return
	 */
	public int getFishingAreaRangeUpperMax()
	{
		return fishingAreaRangeUpperMax;
	}

	/**
	 * Minimum value for fishing area range.
	 * @return
	 */
	public int getFishingAreaRangeUpperMin()
	{
		return fishingAreaRangeUpperMin;
	}

	/**Returns the Map Mode.
	 */
	public NMSEnum.NMSMapMode getMapMode()
	{
		// Only code 1 selects SonarCharts. Every other value gives the default mode.
		switch (mapModeInt)
		{
		    case 1:
		        return NMSEnum.NMSMapMode.NMSMapModeSonarCharts;
		    default:
		        return NMSEnum.NMSMapMode.NMSMapModeDefault;
		}
	}

	/**
	 * Value defined in the range.
	 * Range between {@link #getPoolWaterLevelMin()} and {@link #getPoolWaterLevelMax()}.
	 * @return
	 */
	public int getPoolWaterLevel()
	{
		return poolWaterLevel;
	}

	/**
     * Maximum value for pool water level range.
	 * @return
	 */
	public int getPoolWaterLevelMax()
	{
		return poolWaterLevelMax;
	}

	/**
	 * Minimum value for pool water level range.
	 * @return
	 */
	public int getPoolWaterLevelMin()
	{
		return poolWaterLevelMin;
	}

	/**
	 * Value defined in the range.
	 * Range between {@link #getShallowDepthLimitMin()} and {@link #getShallowDepthLimitMax()}.
	 * @return
	 */
	public int getShallowDepthLimit()
	{
		return shallowDepthLimit;
	}

	/**
	 * Maximum value for shallow depth limit range
	 * @return
	 */
	public int getShallowDepthLimitMax()
	{
		return shallowDepthLimitMax;
	}

	/**
	 * Minimum value for shallow depth limit range
	 * @return
	 */
	public int getShallowDepthLimitMin()
	{
		return shallowDepthLimitMin;
	}

	/**Returns the speed unit type.<br>
	 * @return NMSSpeedUnit type.<br>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSSpeedUnit#NMSSpeedUnitKnots NMSSpeedUnitKnots} = 0;<br/>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSSpeedUnit#NMSSpeedUnitMPH NMSSpeedUnitMPH} = 1;<br/>
	 * {@link com.brinotor.android.nms.NMSEnum.NMSSpeedUnit#NMSSpeedUnitKPH NMSSpeedUnitKPH} = 2	
	 */
	public NMSEnum.NMSSpeedUnit getSpeedUnit()
	{
	    // Code 0 and any unknown code give knots.
	    switch (speedUnitInt)
	    {
	        case 1:
	            return NMSEnum.NMSSpeedUnit.NMSSpeedUnitMPH;
	        case 2:
	            return NMSEnum.NMSSpeedUnit.NMSSpeedUnitKPH;
	        default:
	            return NMSEnum.NMSSpeedUnit.NMSSpeedUnitKnots;
        }
	}

	/**Defines if the type is Standard or Advanced.<br>
	 * The type is taken from the default map settings and stored in this object.
	 */
	public NMSEnum.NMSMapSettingsType getType()
	{
		// The type is read from a newly created default settings object, not from this object, and
		// then overwrites mapTypeInt here. A copy therefore reports the default type, and every
		// call crosses into native code.
		mapTypeInt = NMSMapSettings.mapSettings().mapTypeInt;
		// Code 0 is Standard and any other code is Advanced.
		if(mapTypeInt == 0) return NMSEnum.NMSMapSettingsType.NMSMapSettingsTypeStandard;
			return NMSEnum.NMSMapSettingsType.NMSMapSettingsTypeAdvanced;
	}

	/**
	 * Returns the status of all contour depths.
	 * @return
	 */
	public boolean isDepthContoursAll()
	{
		return depthContoursAll;
	}

	/**
	 * Returns the status of easy view mode
	 * @return {@code true} if is in easy view
	 */
	public boolean isEasyViewEnabled()
	{
		return easyViewEnabled;
	}

	/**
	 * Returns the status of Fishing Mode
	 * @return
	 */
	public boolean isFishingModeEnabled()
	{
		return fishingModeEnabled;
	}

	/**
	 * Returns the status of Seabed Area functionality if enabled
	 * @return {@code true} if Seabed Area enabled
	 */
	public boolean isSeabedAreaEnabled()
	{
		return seabedAreaEnabled;
	}
	
	
}
