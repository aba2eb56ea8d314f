/*
 * Pairs a bitmap with a coordinate box, bearing, opacity and anchor, forwarding each change to a
 * delegate obtained per instance from NMSMap.impl. Bounds, bearing and opacity keep the value the
 * delegate returns rather than the argument. The image lives only in the delegate. The anchor,
 * title and z-index are stored locally and also forwarded.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brinotor.android.nms.core.JNIHelper;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSGroundOverlayInterface;
import com.brinotor.android.nms.model.CGPoint;

public final class NMSGroundOverlay extends NMSOverlay {

  /**
   * Initialized after the NMSOverlay constructor has run but before this class's constructor body,
   * so every setter and factory can rely on it.
   */
  private final NMSGroundOverlayInterface delegate = 
      (NMSGroundOverlayInterface) NMSMap.impl(this);
  
  NMSCoordinateBounds bounds;
  /**
   * Boxed and null until setOpacity runs; getOpacity reads the delegate's opacity until then.
   */
  Float opacity;
  
  double bearing;
  Bitmap image;
  
  CGPoint anchor;  
  
  public static NMSGroundOverlay groundOverlayWithBounds(
      NMSCoordinateBounds bounds, int resourceID) {
    // Decodes the resource through the context from JNIHelper.getContext(); decodeResource yields
    // null when the data cannot be decoded.
    Bitmap image = 
        BitmapFactory.decodeResource(JNIHelper.getContext().getResources(), 
        resourceID);
    
    NMSGroundOverlay groundOverlay = new NMSGroundOverlay();
    groundOverlay.setBounds(bounds);
    groundOverlay.setImage(image);
    
    return groundOverlay;
  }
  
  public void setImage(int resourceID) {
    Bitmap image = 
        BitmapFactory.decodeResource(JNIHelper.getContext().getResources(), 
        resourceID);
    delegate.setImage(image);
  }
  
  public static NMSGroundOverlay groundOverlayWithBounds(
      NMSCoordinateBounds bounds, Bitmap image) {
    NMSGroundOverlay groundOverlay = new NMSGroundOverlay();
    
    groundOverlay.setBounds(bounds);
    groundOverlay.setImage(image);
    // Written to the field directly, not through the delegate as setBearing does.
    groundOverlay.bearing = 0.0;
    
    return groundOverlay;
  }
  
  /**
   * Leaves the image field untouched; getImage reads the bitmap back from the delegate.
   */
  public void setImage(Bitmap image) {
    delegate.setImage(image);
  }

  private NMSGroundOverlay() {
    super();
  }

  public CGPoint getAnchor() {
    return anchor;
  }

  public double getBearing() {
    return bearing;
  }

  public NMSCoordinateBounds getBounds() {
    return bounds;
  }

  public Bitmap getImage() {
    return delegate.getImage();
  }

  public float getOpacity() {
    return opacity != null ? opacity : delegate.getOpacity();
  }

  public void setAnchor(CGPoint anchor) {
    this.anchor = anchor;
    delegate.setAnchor(anchor);
  }

  public void setBearing(double bearing) {
    this.bearing = delegate.setBearing(bearing);
  }

  public void setBounds(NMSCoordinateBounds bounds) {
    this.bounds = delegate.setBounds(bounds);
  }

  public void setOpacity(float opacity) {
    this.opacity = delegate.setOpacity(opacity);
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
    delegate.setTitle(title);
  }

  @Override
  public void setZIndex(int zIndex) {
    this.zIndex = zIndex;
    delegate.setZIndex(zIndex);
  }
  
}
