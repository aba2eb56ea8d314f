// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import android.graphics.Bitmap;

import com.brinotor.android.nms.NMSCoordinateBounds;
import com.brinotor.android.nms.model.CGPoint;

public interface NMSGroundOverlayInterface {
    Bitmap getImage();

    Bitmap setImage(Bitmap image);

    float getOpacity();

    float setOpacity(float alpha);

    String getTitle();

    void setTitle(String value);

    int getZIndex();

    void setZIndex(int value);

    NMSCoordinateBounds setBounds(NMSCoordinateBounds bounds);

    NMSCoordinateBounds getBounds();

    CGPoint setAnchor(CGPoint anchor);

    CGPoint getAnchor();

    double getBearing();

    double setBearing(double bearing);
}
