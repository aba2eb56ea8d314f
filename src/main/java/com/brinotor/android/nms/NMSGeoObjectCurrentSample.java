/*
 * Mutable holder for one current sample: a date, a speed, a direction and a bitmap icon, each read
 * and replaced through its own getter and setter.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import java.util.Date;

public final class NMSGeoObjectCurrentSample {
  
  private Date date;
  private double speed;
  private double direction;
  private Bitmap icon;
  
  /**
   * Both constructors are private, so other classes cannot create samples with new; this one
   * chains to this() before storing all four values.
   */
  private NMSGeoObjectCurrentSample(final Date date, final double speed, final double direction, final Bitmap icon) {
    this();
    this.date = date;
    this.speed = speed;
    this.direction = direction;
    this.icon = icon;
  }
  
  private NMSGeoObjectCurrentSample() {
    super();
  }

  public Date getDate() {
    return date;
  }

  public double getDirection() {
    return direction;
  }

  public Bitmap getIcon() {
    return icon;
  }

  public double getSpeed() {
    return speed;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setDirection(double direction) {
    this.direction = direction;
  }

  public void setIcon(Bitmap icon) {
    this.icon = icon;
  }

  public void setSpeed(double speed) {
    this.speed = speed;
  }
  
}
