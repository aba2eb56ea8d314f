// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public interface NMSCircleInterface {
    void setPosition(NMSLocationCoordinate2D position);

    NMSLocationCoordinate2D getPosition();

    float getRadius();

    void setRadius(float radius);

    int getStrokeColor();

    void setStrokeColor(int strokeColor);

    int getFillColor();

    void setFillColor(int fillColor);

    float getStrokeWidth();

    void setStrokeWidth(float strokeWidth);

    int getZIndex();

    void setZIndex(int zIndex);

    String getTitle();

    void setTitle(String title);
}
