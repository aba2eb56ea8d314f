/*
 * Binds the dialog_fragment_privacy_settings layout, whose root is a ScrollView. inflate builds
 * the view tree and hands its root to bind. bind looks up four child views by id in a fixed order
 * and, if all are found, wraps them with the root in a binding whose public fields give direct
 * access to each view. The first id not found ends the lookup with a NullPointerException that
 * names it.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class DialogFragmentPrivacySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout loginPrivacySettingsFragment;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final Button slToolbarBackLPSToNavButton;

  @NonNull
  public final TextView slToolbarTitle;

  @NonNull
  public final RelativeLayout toolbarPrivacySetting;

  @NonNull
  public static DialogFragmentPrivacySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentPrivacySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root itself; attaching, when asked,
    // is done by hand on the next lines and then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_privacy_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  private DialogFragmentPrivacySettingsBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout loginPrivacySettingsFragment, @NonNull ScrollView scroll,
      @NonNull Button slToolbarBackLPSToNavButton, @NonNull TextView slToolbarTitle,
      @NonNull RelativeLayout toolbarPrivacySetting) {
    this.rootView = rootView;
    this.loginPrivacySettingsFragment = loginPrivacySettingsFragment;
    this.scroll = scroll;
    this.slToolbarBackLPSToNavButton = slToolbarBackLPSToNavButton;
    this.slToolbarTitle = slToolbarTitle;
    this.toolbarPrivacySetting = toolbarPrivacySetting;
  }

  @NonNull
  public static DialogFragmentPrivacySettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id just tried,
    // so the error after the block reports the first missing view in lookup order.
    missingId: {
      id = R.id.loginPrivacySettingsFragment;
      LinearLayout loginPrivacySettingsFragment = ViewBindings.findChildViewById(rootView, id);
      if (loginPrivacySettingsFragment == null) {
        break missingId;
      }

      id = R.id.sl_toolbar_backLPSToNavButton;
      Button slToolbarBackLPSToNavButton = ViewBindings.findChildViewById(rootView, id);
      if (slToolbarBackLPSToNavButton == null) {
        break missingId;
      }

      id = R.id.sl_toolbar_title;
      TextView slToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (slToolbarTitle == null) {
        break missingId;
      }

      id = R.id.toolbarPrivacySetting;
      RelativeLayout toolbarPrivacySetting = ViewBindings.findChildViewById(rootView, id);
      if (toolbarPrivacySetting == null) {
        break missingId;
      }

      // The root is passed twice, once as the private root and once as the public scroll field, so
      // scroll and getRoot return the same ScrollView; the cast throws ClassCastException if the
      // given view is not a ScrollView.
      return new DialogFragmentPrivacySettingsBinding((ScrollView) rootView,
          loginPrivacySettingsFragment, (ScrollView) rootView, slToolbarBackLPSToNavButton,
          slToolbarTitle, toolbarPrivacySetting);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
