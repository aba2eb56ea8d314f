/*
 * Holds a wind data record for a grid and flattens part of it into an Android Parcel. The
 * constructor sets the data type, an empty time list and fresh bounds. writeToParcel then writes
 * the header ints, the timestamps, the time list, the single wind values, the bounds and a
 * position in one fixed order, and the CREATOR's reader has to follow that order. None of the
 * float arrays or grid description fields are written, so they stay in the sending process.
 */
package de.dortetia.aftrack.overlay.plugin.grib;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.ParcelCreator;

import java.util.ArrayList;
import java.util.Date;

import app.log.GridBounds;

public class PluginWindData implements android.os.Parcelable {
    
    public float[] speeds;
    public float[] gusts;
    public float[] directions;
    public float[] heights;
    
    public ArrayList<Date> times;
    
    public GridBounds bounds;
    public int sizeX;
    public int sizeY;
    
    public long duration;
    
    public long creationTime;
    public long modifiedTime;
    
    public double latitude;
    public double longitude;
    
    public float windSpeed;
    public float windDirection;
    
    public long lastUpdate;
    
    public int dataType;
    
    public int type = 2;
    public int flags = 0;
    public int version = 1;
    public int parts;
    
    public long baseTime = 0;
    
    // grid description and value grids the receiver keeps with the data (not in the parcel)
    public String name;
    public String unit;
    public double stepX, stepY;
    public long runTime;
    public float minValue, maxValue, scale, offset;
    public float[] valuesU, valuesV, nextValuesU, nextValuesV;
    
    /**
     * times and bounds are created here because writeToParcel dereferences both; setting either to
     * null makes writing throw.
     */
    public PluginWindData(int dataType) {
        directions = null;
        speeds = null;
        gusts = null;
        heights = null;
        times = new ArrayList<Date>();
        type = 2;
        this.dataType = dataType;
        bounds = new GridBounds();
        creationTime = 0;
        modifiedTime = 0;
    }
    
    /**
     * Example: version 1, type 2, dataType 5, 0 parts and a 10 by 20 grid give "Version 1 Type 2 5
     * Parts 0\n Size 10x20\n".
     */
    public String toString() {
        String info = "Version " + version + " Type " + type + " " + dataType
         + " Parts " + parts + "\n Size " + sizeX + "x" + sizeY + "\n";
        
        return info;
    }
    
    @Override
    public int describeContents() {
        return type;
    }
    
    @Override
    public void writeToParcel(Parcel arg0, int arg1) {
        arg0.writeInt(type);
        arg0.writeInt(dataType);
        arg0.writeInt(flags);
        arg0.writeInt(version);
        arg0.writeInt(parts);
        arg0.writeInt(sizeX);
        arg0.writeInt(sizeY);
        arg0.writeLong(baseTime);
        arg0.writeLong(lastUpdate);
        arg0.writeLong(modifiedTime);
        arg0.writeLong(creationTime);
        arg0.writeLong(duration);
        // The count goes out as its own int, and writeLongArray writes the array length again, so
        // the stream carries the size twice; each Date becomes epoch milliseconds.
        arg0.writeInt(times.size());
        long[] temp = new long[times.size()];
        for (int i = 0; i < times.size(); i++) temp[i] = times.get(i).getTime();
        arg0.writeLongArray(temp);
        
        arg0.writeFloat(windSpeed);
        arg0.writeFloat(windDirection);
        arg0.writeDouble(bounds.minLat);
        arg0.writeDouble(bounds.minLon);
        arg0.writeDouble(bounds.maxLat);
        arg0.writeDouble(bounds.maxLon);
        arg0.writeDouble(latitude);
        arg0.writeDouble(longitude);
    }
    
    /**
     * Unparcelling goes through ParcelCreator, whose reads must follow the write order above field
     * for field.
     */
    public static final Parcelable.Creator<PluginWindData> CREATOR = new ParcelCreator(12);
}
