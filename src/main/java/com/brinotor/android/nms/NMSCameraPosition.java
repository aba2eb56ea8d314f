/*
 * Describes a map camera as a target coordinate, a zoom and a bearing, built through static
 * factories that leave the view null. A hidden singleton, created in the static block, holds the
 * delegate obtained from NMSMap.impl and answers zoomAtCoordinate, the only call here that needs
 * that delegate.
 */
package com.brinotor.android.nms;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSCameraPositionInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public final class NMSCameraPosition {
  
  static {
    // Runs once at class load; the singleton exists only to carry the delegate that
    // zoomAtCoordinate uses.
    NMSCameraPosition instance = new NMSCameraPosition();
    instance.delegate = 
      (NMSCameraPositionInterface) NMSMap.impl(instance);
    NMSCameraPosition.instance = instance;
  }
  
  /**
   * Has no initializer, so the value stored by the static block above is kept rather than reset.
   */
  private static NMSCameraPosition instance;

  private double bearing;
  private NMSCameraPositionInterface delegate;
  private NMSMapView view;
  private float zoom;
  private NMSLocationCoordinate2D target;
  
  public static NMSCameraPosition cameraWithLatitude(double latitude,
      double longitude, float zoom) {
    // Bearing keeps its default of 0.0 in this overload.
    NMSCameraPosition c = new NMSCameraPosition(null);
    c.target = new NMSLocationCoordinate2D(latitude, longitude);
    c.zoom = zoom;
    return c;
  }

  public static NMSCameraPosition cameraWithLatitude(double latitude,
                                                     double longitude, float zoom, double bearing) {
    return NMSCameraPosition.cameraWithTarget(new NMSLocationCoordinate2D(latitude, longitude), zoom, bearing);
  }

  public static NMSCameraPosition cameraWithTarget(NMSLocationCoordinate2D target,
      float zoom) {
    NMSCameraPosition c = new NMSCameraPosition(null);
    c.target = target;
    c.zoom = zoom;
    return c;
  }

  public static NMSCameraPosition cameraWithTarget(NMSLocationCoordinate2D target,
      float zoom, double bearing) {
    final NMSCameraPosition nmsCameraPosition = NMSCameraPosition.cameraWithTarget(target, zoom);
    nmsCameraPosition.bearing = bearing;
    return nmsCameraPosition;
  }

  public static float zoomAtCoordinate(NMSLocationCoordinate2D coordinate,
      double kilometers, float zoomDefault) {
    // An invalid coordinate skips the delegate and yields zoom 1.0; otherwise all three arguments
    // go to the singleton's delegate, whose answer is returned.
    if(NMSLocationCoordinate2D.isValid(coordinate)) return instance.delegate.zoomAtCoordinate(coordinate, kilometers, zoomDefault);
    return 1.0f;
  }
  
  public NMSCameraPosition(NMSMapView view) {
    this.view = view;
  }

  private NMSCameraPosition(NMSLocationCoordinate2D target, float zoom,
      double bearing) {
    this.target = target;
    this.zoom = zoom;
    this.bearing = bearing;
  }

  private NMSCameraPosition() {
    super();
  }

  public NMSLocationCoordinate2D getTarget() {
    return target;
  }

  public float getZoom() {
    return zoom;
  }
  
}
