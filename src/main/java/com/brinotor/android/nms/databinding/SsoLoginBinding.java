/*
 * Binds the sso_login layout to typed fields: a ConstraintLayout root holding a progress bar, a
 * WebView, a back button and a toolbar. inflate builds the tree, optionally adds it to a parent,
 * and passes it to bind. bind resolves the four ids in a fixed order and returns the holder only
 * when all of them are found. The first absent id becomes a NullPointerException whose message
 * carries its resource name.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class SsoLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar loaderIndicator;

  @NonNull
  public final WebView loginWebview;

  @NonNull
  public final AppCompatImageButton ssoBackButton;

  @NonNull
  public final Toolbar ssoToolbar;

  private SsoLoginBinding(@NonNull ConstraintLayout rootView, @NonNull ProgressBar loaderIndicator,
      @NonNull WebView loginWebview, @NonNull AppCompatImageButton ssoBackButton,
      @NonNull Toolbar ssoToolbar) {
    this.rootView = rootView;
    this.loaderIndicator = loaderIndicator;
    this.loginWebview = loginWebview;
    this.ssoBackButton = ssoBackButton;
    this.ssoToolbar = ssoToolbar;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SsoLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SsoLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sso_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SsoLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // Resource ids here use underscores while the fields are camel-case; the lookup goes only by
      // the id, so only the layout's id value decides which view is found.
      id = R.id.loader_indicator;
      ProgressBar loaderIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loaderIndicator == null) {
        break missingId;
      }

      id = R.id.login_webview;
      WebView loginWebview = ViewBindings.findChildViewById(rootView, id);
      if (loginWebview == null) {
        break missingId;
      }

      id = R.id.sso_back_button;
      // The button must be an AppCompatImageButton or a subclass. findChildViewById is generic, so
      // a view of another class under this id fails with ClassCastException at this assignment,
      // not with the missing-view error.
      AppCompatImageButton ssoBackButton = ViewBindings.findChildViewById(rootView, id);
      if (ssoBackButton == null) {
        break missingId;
      }

      id = R.id.sso_toolbar;
      Toolbar ssoToolbar = ViewBindings.findChildViewById(rootView, id);
      if (ssoToolbar == null) {
        break missingId;
      }

      return new SsoLoginBinding((ConstraintLayout) rootView, loaderIndicator, loginWebview,
          ssoBackButton, ssoToolbar);
    }
    // This line is reached only through a break; getResourceName turns the saved int id into its
    // full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
