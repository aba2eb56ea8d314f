// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import android.graphics.Bitmap;

import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public interface NMSMarkerInterface {
    String getTitle();

    void setTitle(String title);

    String getSnippet();

    String setSnippet(String snippet);

    int getZIndex();

    void setZIndex(int index);

    float getOpacity();

    float setOpacity(float alpha);

    CGPoint getAnchor();

    CGPoint setAnchor(CGPoint anchor);

    Bitmap getImage();

    Bitmap setImage(Bitmap image);

    Bitmap setImagewithSize(Bitmap image, float width, float height);

    NMSLocationCoordinate2D setPosition(NMSLocationCoordinate2D position);
}
