// Stand-in for the chart SDK's NMSGeoObject (com.brinotor.android.nms), outside code that is not available: an
// object on the chart (tide station, current station, other), as the native engine reports it.
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import com.brinotor.android.nms.core.listen.NMSWatcher;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import java.util.HashMap;

public class NMSGeoObject {

    public interface OnCompleteListener extends NMSWatcher.NMSAbstractListener {
        void onComplete();
    }

    protected final HashMap<String, String> details = new HashMap<String, String>();
    protected Bitmap icon;
    protected NMSLocationCoordinate2D position;

    public HashMap<String, String> getDetails() {
        return details;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public NMSLocationCoordinate2D getPosition() {
        return position;
    }
}
