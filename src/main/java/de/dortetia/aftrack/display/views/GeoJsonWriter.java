/*
 * A Parcelable value object holding a name, alias, style, size, text and link colors, a short
 * timeout, flags, a typeface and one nested Parcelable. The parcel constructor must read the
 * fields in exactly the order writeToParcel writes them: name, alias, style, size, extra, timeout,
 * text color, link color, flags, typeface.
 */
package de.dortetia.aftrack.display.views;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.ParcelCreator;

public final class GeoJsonWriter implements Parcelable  {
    /**
     * Parcel unmarshalling goes through ParcelCreator(11) rather than a creator declared in this
     * class.
     */
    public static final Creator<GeoJsonWriter> CREATOR = new ParcelCreator(11);
    public final Typeface typeface;
    public final short timeoutMillis;
    public final Parcelable extra;
    public final String alias;
    public final int style;
    public final int size;
    public final String name;
    public final ColorStateList linkColor;
    public final ColorStateList textColor;
    public final int flags;

    /**
     * Reordering any read here without changing writeToParcel the same way shifts every later
     * field.
     */
    public GeoJsonWriter(Parcel parcel) {
        name = parcel.readString();
        alias = parcel.readString();
        style = parcel.readInt();
        size = parcel.readInt();
        extra = parcel.readParcelable(parcel.getClass().getClassLoader());
        // The timeout travels as an int and is narrowed back to a short.
        timeoutMillis = (short) parcel.readInt();
        textColor = (ColorStateList) parcel.readParcelable(parcel.getClass().getClassLoader());
        linkColor = (ColorStateList) parcel.readParcelable(parcel.getClass().getClassLoader());
        flags = parcel.readInt();
        typeface = (Typeface) parcel.readValue(parcel.getClass().getClassLoader());
    }

    /**
     * All other fields get fixed defaults: a 5000 ms timeout, style and flags 0, and a null alias,
     * extra and typeface.
     */
    public GeoJsonWriter(String name, int size, ColorStateList textColor, ColorStateList linkColor) {
        this.name = name;
        this.alias = null;
        this.style = 0;
        this.size = size;
        this.extra = null;
        this.timeoutMillis = 5000;
        this.textColor = textColor;
        this.linkColor = linkColor;
        this.flags = 0;
        this.typeface = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.alias);
        parcel.writeInt(this.style);
        parcel.writeInt(this.size);
        parcel.writeParcelable(this.extra, 0);
        parcel.writeInt(this.timeoutMillis);
        parcel.writeParcelable(this.textColor, 0);
        parcel.writeParcelable(this.linkColor, 0);
        parcel.writeInt(this.flags);
        // The typeface goes through writeValue, so the constructor reads it back with readValue.
        parcel.writeValue(this.typeface);
    }
}
