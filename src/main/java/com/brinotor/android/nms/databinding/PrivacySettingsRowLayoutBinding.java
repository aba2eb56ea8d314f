/*
 * Binds the privacy_settings_row_layout resource to typed fields. inflate builds the view tree,
 * optionally adds it to a parent, and hands it to bind, which looks up the checkbox and the three
 * text views by id and builds the holder. The root RelativeLayout is also exposed as
 * loginPrivacySettingsRowLayout, so those two fields refer to one view. If any required id is
 * absent from the layout, bind throws a NullPointerException that names that id, so the holder
 * never has a null field.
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

public final class PrivacySettingsRowLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkBoxSettingsPrivacy;

  @NonNull
  public final RelativeLayout loginPrivacySettingsRowLayout;

  @NonNull
  public final TextView sub1Text;

  @NonNull
  public final TextView sub2Text;

  @NonNull
  public final TextView titleText;

  private PrivacySettingsRowLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox checkBoxSettingsPrivacy,
      @NonNull RelativeLayout loginPrivacySettingsRowLayout, @NonNull TextView sub1Text,
      @NonNull TextView sub2Text, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.checkBoxSettingsPrivacy = checkBoxSettingsPrivacy;
    this.loginPrivacySettingsRowLayout = loginPrivacySettingsRowLayout;
    this.sub1Text = sub1Text;
    this.sub2Text = sub2Text;
    this.titleText = titleText;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacySettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacySettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout params for the root
    // without adding it, so the addView below is the only place the view joins the parent.
    View root = inflater.inflate(R.layout.privacy_settings_row_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacySettingsRowLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labelled block runs the lookups in order, and the first null breaks out with id still
    // holding that view's id. With sub1Text absent, for example, the message names sub1Text even
    // if later views are missing too.
    missingId: {
      id = R.id.checkBoxSettingsPrivacy;
      CheckBox checkBoxSettingsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxSettingsPrivacy == null) {
        break missingId;
      }

      // No lookup happens here because the root itself fills this field, so it cannot be missing
      // and is not checked.
      RelativeLayout loginPrivacySettingsRowLayout = (RelativeLayout) rootView;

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

      return new PrivacySettingsRowLayoutBinding((RelativeLayout) rootView, checkBoxSettingsPrivacy,
          loginPrivacySettingsRowLayout, sub1Text, sub2Text, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
