/*
 * Rebuilds parcelled objects of one of four classes, picked by the id given at construction, and
 * makes typed arrays of that same class. createFromParcel and newArray branch on the same id, so
 * each instance serves one class. Ids 9, 10 and 11 map to their classes, and any other id, not
 * only 12, falls through to PluginWindData, which is filled field by field here.
 */
package android.support.v4.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import de.dortetia.aftrack.display.views.GeoJsonWriter;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;
import app.ui2.StateParcel;
import result.ResultReceiverParcel;

/**
 * Parcel creator of four classes, chosen by id: 9 ResultReceiverParcel, 10 StateParcel,
 * 11 GeoJsonWriter, 12 PluginWindData.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int id;

    public ParcelCreator(int id) {
        this.id = id;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (id) {
            case 9:
                return new ResultReceiverParcel(parcel);
            case 10:
                return new StateParcel(parcel);
            case 11:
                return new GeoJsonWriter(parcel);
            // Any id other than 9, 10 or 11 yields wind data rather than an error.
            default:
                return readWindData(parcel);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (id) {
            case 9:
                return new ResultReceiverParcel[size];
            case 10:
                return new StateParcel[size];
            case 11:
                return new GeoJsonWriter[size];
            default:
                return new PluginWindData[size];
        }
    }

    /** Reads the fields in the order PluginWindData.writeToParcel writes them. */
    private static PluginWindData readWindData(Parcel parcel) {
        // The type int comes before the int the constructor takes. Reads must follow the writer's
        // order exactly, since each read moves the position for every later field.
        int type = parcel.readInt();
        PluginWindData data = new PluginWindData(parcel.readInt());
        data.type = type;
        data.flags = parcel.readInt();
        data.version = parcel.readInt();
        data.parts = parcel.readInt();
        data.sizeX = parcel.readInt();
        data.sizeY = parcel.readInt();
        data.baseTime = parcel.readLong();
        data.lastUpdate = parcel.readLong();
        data.modifiedTime = parcel.readLong();
        data.creationTime = parcel.readLong();
        data.duration = parcel.readLong();
        // This int is consumed and dropped so the long array and fields after it line up.
        parcel.readInt();
        // createLongArray reads its own length first, and each long becomes a Date appended to
        // times in order.
        for (long time : parcel.createLongArray()) {
            data.times.add(new Date(time));
        }
        data.windSpeed = parcel.readFloat();
        data.windDirection = parcel.readFloat();
        data.bounds.minLat = parcel.readDouble();
        data.bounds.minLon = parcel.readDouble();
        data.bounds.maxLat = parcel.readDouble();
        data.bounds.maxLon = parcel.readDouble();
        data.latitude = parcel.readDouble();
        data.longitude = parcel.readDouble();
        return data;
    }
}
