/*
 * Binds the location_settings_row_layout, a RelativeLayout holding a check box and three text
 * views. inflate inflates the layout detached, attaches it to parent only when asked, and passes
 * the root to bind. bind finds the four children by id and returns a binding with them and the
 * root. The first child not found is named in a NullPointerException, so a returned binding always
 * has every field set.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class LocationSettingsRowLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkBoxSettingsLocation;

  @NonNull
  public final TextView sub1Text;

  @NonNull
  public final TextView sub2Text;

  @NonNull
  public final TextView titleText;

  @NonNull
  public static LocationSettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationSettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returning the layout root rather than parent is why attachToRoot is false; a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.location_settings_row_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  private LocationSettingsRowLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox checkBoxSettingsLocation, @NonNull TextView sub1Text,
      @NonNull TextView sub2Text, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.checkBoxSettingsLocation = checkBoxSettingsLocation;
    this.sub1Text = sub1Text;
    this.sub2Text = sub2Text;
    this.titleText = titleText;
  }

  @NonNull
  public static LocationSettingsRowLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run check box, sub1Text, sub2Text, titleText; a break at any of them keeps that
    // id for the error message below.
    missingId: {
      id = R.id.checkBoxSettingsLocation;
      CheckBox checkBoxSettingsLocation = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxSettingsLocation == null) {
        break missingId;
      }

      id = R.id.sub1Text;
      TextView sub1Text = ViewBindings.findChildViewById(rootView, id);
      if (sub1Text == null) {
        break missingId;
      }

      id = R.id.sub2Text;
      TextView sub2Text = ViewBindings.findChildViewById(rootView, id);
      if (sub2Text == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, otherwise the cast throws ClassCastException.
      return new LocationSettingsRowLayoutBinding((RelativeLayout) rootView,
          checkBoxSettingsLocation, sub1Text, sub2Text, titleText);
    }
    // Reached only after a break; getResourceName gives the readable name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
