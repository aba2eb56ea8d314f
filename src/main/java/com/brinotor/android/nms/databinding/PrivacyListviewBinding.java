/*
 * Binds the privacy_listview layout, a RelativeLayout row with a check box and three text views.
 * inflate inflates the row detached, optionally adds it to parent, and passes the root to bind.
 * bind looks up the check box and the three text views by id and returns a binding holding them,
 * the root, and the root a second time as privacySettingsListView. A missing child ends bind with
 * a NullPointerException naming the first id not found.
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

public final class PrivacyListviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  /**
   * Holds the same RelativeLayout as getRoot, since bind assigns the root here instead of looking
   * up a child.
   */
  @NonNull
  public final RelativeLayout privacySettingsListView;

  @NonNull
  public final TextView text2PrivacyDescr;

  @NonNull
  public final TextView textPrivacyDescr;

  @NonNull
  public final TextView textPrivacyTitle;

  @NonNull
  public static PrivacyListviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the row root itself; attaching by hand below needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.privacy_listview, parent, false);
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

  private PrivacyListviewBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox checkBox,
      @NonNull RelativeLayout privacySettingsListView, @NonNull TextView text2PrivacyDescr,
      @NonNull TextView textPrivacyDescr, @NonNull TextView textPrivacyTitle) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.privacySettingsListView = privacySettingsListView;
    this.text2PrivacyDescr = text2PrivacyDescr;
    this.textPrivacyDescr = textPrivacyDescr;
    this.textPrivacyTitle = textPrivacyTitle;
  }

  @NonNull
  public static PrivacyListviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // Taken from the root itself, so it needs no null check and id is not changed; the cast
      // throws ClassCastException for a root that is not a RelativeLayout.
      RelativeLayout privacySettingsListView = (RelativeLayout) rootView;

      id = R.id.text2PrivacyDescr;
      TextView text2PrivacyDescr = ViewBindings.findChildViewById(rootView, id);
      if (text2PrivacyDescr == null) {
        break missingId;
      }

      id = R.id.textPrivacyDescr;
      TextView textPrivacyDescr = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacyDescr == null) {
        break missingId;
      }

      id = R.id.textPrivacyTitle;
      TextView textPrivacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacyTitle == null) {
        break missingId;
      }

      return new PrivacyListviewBinding((RelativeLayout) rootView, checkBox,
          privacySettingsListView, text2PrivacyDescr, textPrivacyDescr, textPrivacyTitle);
    }
    // id is the last one tried, so a missing textPrivacyTitle after three found views is reported
    // by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
