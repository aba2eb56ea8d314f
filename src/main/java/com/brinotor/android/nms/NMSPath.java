package com.brinotor.android.nms;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Path contains collection of coordinates. Usually being drawn on the map as a line.
 */
public class NMSPath {
    protected List<NMSLocationCoordinate2D> mCoordinates = new ArrayList<NMSLocationCoordinate2D>();

    public static NMSPath path() {
        return new NMSPath();
    }

    public NMSLocationCoordinate2D coordinateAtIndex(int index) {
        // An index outside 0 to count()-1 throws IndexOutOfBoundsException.
        return mCoordinates.get(index);
    }

    /**
     * Returns number of coordinates owned by this path.
     *
     * @return
     */
    public int count() {
        return mCoordinates.size();
    }

    /**
     * The receiver's own coordinates are not used here.
     */
    public NMSPath initWithPath(NMSPath NMSPathInit) {
        NMSPath result = new NMSPath();
        // The new path shares the argument's list, so a change to one shows in the other.
        result.mCoordinates = NMSPathInit.mCoordinates;
        return result;
    }

}
