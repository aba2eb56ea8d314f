/*
 * Binds the dialog_fragment_warning layout, whose root is a ScrollView, to typed view references.
 * inflate inflates the layout, optionally attaches it, then calls bind. bind fetches seven child
 * views by id in order and builds the binding from them and the root. The root fills two fields,
 * the private root and the public scroll, and any missing child aborts with a NullPointerException
 * naming its id.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class DialogFragmentWarningBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView NvLogo;

  @NonNull
  public final LinearLayout loginWarningFragment;

  @NonNull
  public final TextView loginWarningText;

  @NonNull
  public final RelativeLayout mainWarning;

  /**
   * Not looked up by id: bind stores the root ScrollView here, so it is the same view that getRoot
   * returns.
   */
  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final Button slToolbarBackLWToNavButton;

  @NonNull
  public final TextView slToolbarTitle;

  @NonNull
  public final RelativeLayout toolbarWarning;

  @NonNull
  public static DialogFragmentWarningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentWarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the root, not parent, is returned and bound; parent may be
    // null unless attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_fragment_warning, parent, false);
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

  private DialogFragmentWarningBinding(@NonNull ScrollView rootView, @NonNull ImageView NvLogo,
      @NonNull LinearLayout loginWarningFragment, @NonNull TextView loginWarningText,
      @NonNull RelativeLayout mainWarning, @NonNull ScrollView scroll,
      @NonNull Button slToolbarBackLWToNavButton, @NonNull TextView slToolbarTitle,
      @NonNull RelativeLayout toolbarWarning) {
    this.rootView = rootView;
    this.NvLogo = NvLogo;
    this.loginWarningFragment = loginWarningFragment;
    this.loginWarningText = loginWarningText;
    this.mainWarning = mainWarning;
    this.scroll = scroll;
    this.slToolbarBackLWToNavButton = slToolbarBackLWToNavButton;
    this.slToolbarTitle = slToolbarTitle;
    this.toolbarWarning = toolbarWarning;
  }

  @NonNull
  public static DialogFragmentWarningBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order below, and each null result breaks out with id naming that view;
    // with both mainWarning and toolbarWarning missing, the error names mainWarning, the earlier
    // check.
    missingId: {
      id = R.id.NvLogo;
      ImageView NvLogo = ViewBindings.findChildViewById(rootView, id);
      if (NvLogo == null) {
        break missingId;
      }

      id = R.id.loginWarningFragment;
      LinearLayout loginWarningFragment = ViewBindings.findChildViewById(rootView, id);
      if (loginWarningFragment == null) {
        break missingId;
      }

      id = R.id.loginWarningText;
      TextView loginWarningText = ViewBindings.findChildViewById(rootView, id);
      if (loginWarningText == null) {
        break missingId;
      }

      id = R.id.mainWarning;
      RelativeLayout mainWarning = ViewBindings.findChildViewById(rootView, id);
      if (mainWarning == null) {
        break missingId;
      }

      id = R.id.sl_toolbar_backLWToNavButton;
      Button slToolbarBackLWToNavButton = ViewBindings.findChildViewById(rootView, id);
      if (slToolbarBackLWToNavButton == null) {
        break missingId;
      }

      // Uses the same id constant as the title in the privacy settings binding; each lookup
      // searches only under the rootView passed in.
      id = R.id.sl_toolbar_title;
      TextView slToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (slToolbarTitle == null) {
        break missingId;
      }

      id = R.id.toolbarWarning;
      RelativeLayout toolbarWarning = ViewBindings.findChildViewById(rootView, id);
      if (toolbarWarning == null) {
        break missingId;
      }

      // Casting rootView twice to ScrollView fills both the root and scroll; a root of another
      // type throws ClassCastException before any binding exists.
      return new DialogFragmentWarningBinding((ScrollView) rootView, NvLogo, loginWarningFragment,
          loginWarningText, mainWarning, (ScrollView) rootView, slToolbarBackLWToNavButton,
          slToolbarTitle, toolbarWarning);
    }
    // Reached only through a break, with id set to the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
