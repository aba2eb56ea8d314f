// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import com.brinotor.android.nms.NMSPath;

public interface NMSPolylineInterface {
    String getTitle();

    void setTitle(String title);

    int getZIndex();

    void setZIndex(int index);

    NMSPath getPath();

    void setPath(NMSPath path);

    int getStrokeColor();

    void setStrokeColor(int color);

    float getStrokeWidth();

    void setStrokeWidth(float width);
}
