/*
 * Parcelable record of a title, a subtitle, an int flags value and one nested Parcelable, written
 * and read in one fixed order.
 */
package app.ui2;

import android.os.Parcel;
import android.os.Parcelable;

public final class StateParcel
        implements Parcelable {

    public static final Parcelable.Creator<StateParcel> CREATOR =
            new android.support.v4.media.ParcelCreator(10);

    public final int flags;

    public final String subtitle;

    public final String title;

    public final Parcelable parcelable;

    /**
     * Fields must be read in the order writeToParcel writes them; the class loader lets the nested
     * Parcelable be recreated.
     */
    public StateParcel(Parcel parcel) {
        title = parcel.readString();
        subtitle = parcel.readString();
        flags = parcel.readInt();
        parcelable = parcel.readParcelable(StateParcel.class.getClassLoader());
    }

    /**
     * Leaves flags at 0 and the nested parcelable null.
     */
    public StateParcel(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        flags = 0;
        parcelable = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int i) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(flags);
        dest.writeParcelable(parcelable, 0);
    }
}
