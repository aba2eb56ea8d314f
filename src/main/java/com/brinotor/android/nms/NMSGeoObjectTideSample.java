/*
 * Mutable holder for one tide sample: a date, a height and a bitmap icon, each with its own getter
 * and setter.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import java.util.Date;

public final class NMSGeoObjectTideSample {

  private Date date;
  private double height;
  private Bitmap icon;

  /**
   * Private, like the no-argument constructor, so other classes cannot create samples with new.
   */
  private NMSGeoObjectTideSample(final Date date, final double height, final Bitmap icon) {
    this();
    this.date = date;
    this.height = height;
    this.icon = icon;
  }

  private NMSGeoObjectTideSample() {
    super();
  }

  public Date getDate() {
    return date;
  }


  public double getHeight() {
    return height;
  }

  public Bitmap getIcon() {
    return icon;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setHeight(double height) {
    this.height = height;
  }

  public void setIcon(Bitmap icon) {
    this.icon = icon;
  }
}
