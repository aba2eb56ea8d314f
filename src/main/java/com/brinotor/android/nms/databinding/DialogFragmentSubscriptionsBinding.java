/*
 * Binds the dialog_fragment_subscriptions layout, rooted in a LinearLayout, to typed view
 * references. inflate inflates the layout without attaching it, optionally adds it to a parent,
 * and passes the root to bind. bind resolves thirteen child views by id in a fixed order, from the
 * logo through the toolbar buttons, list and text views to a plain View, and returns a binding
 * that holds all of them plus the root. If any one is absent, bind stops at that id and throws a
 * NullPointerException naming it, so a partly filled binding is never built.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class DialogFragmentSubscriptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names follow the ids, keeping the capital in NvLogo and turning underscored ids such as
   * empty_subscription into camelCase.
   */
  @NonNull
  public final ImageView NvLogo;

  @NonNull
  public final TextView emptySubscription;

  @NonNull
  public final RelativeLayout mainSubscription;

  @NonNull
  public final RelativeLayout relProd;

  @NonNull
  public final RelativeLayout relSubMenu;

  @NonNull
  public final Button slTbSubDoneButton;

  @NonNull
  public final Button slTbSubLogoutButton;

  @NonNull
  public final TextView slToolbarTitleSb;

  @NonNull
  public final Button slToolbarbottomWarningbutton;

  @NonNull
  public final ListView subListView;

  @NonNull
  public final TextView subscriptionText;

  @NonNull
  public final RelativeLayout toolbarSubscription;

  /**
   * Bound as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View view;

  @NonNull
  public static DialogFragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the returned root is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than parent, which only informs
    // layout parameters; with attachToParent true, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.dialog_fragment_subscriptions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  private DialogFragmentSubscriptionsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView NvLogo, @NonNull TextView emptySubscription,
      @NonNull RelativeLayout mainSubscription, @NonNull RelativeLayout relProd,
      @NonNull RelativeLayout relSubMenu, @NonNull Button slTbSubDoneButton,
      @NonNull Button slTbSubLogoutButton, @NonNull TextView slToolbarTitleSb,
      @NonNull Button slToolbarbottomWarningbutton, @NonNull ListView subListView,
      @NonNull TextView subscriptionText, @NonNull RelativeLayout toolbarSubscription,
      @NonNull View view) {
    this.rootView = rootView;
    this.NvLogo = NvLogo;
    this.emptySubscription = emptySubscription;
    this.mainSubscription = mainSubscription;
    this.relProd = relProd;
    this.relSubMenu = relSubMenu;
    this.slTbSubDoneButton = slTbSubDoneButton;
    this.slTbSubLogoutButton = slTbSubLogoutButton;
    this.slToolbarTitleSb = slToolbarTitleSb;
    this.slToolbarbottomWarningbutton = slToolbarbottomWarningbutton;
    this.subListView = subListView;
    this.subscriptionText = subscriptionText;
    this.toolbarSubscription = toolbarSubscription;
    this.view = view;
  }

  @NonNull
  public static DialogFragmentSubscriptionsBinding bind(@NonNull View rootView) {
    int id;
    // A break from any check skips the constructor call and lands at the throw below, with id left
    // at the view that was not found; for example, a layout without subListView fails after nine
    // successful lookups and reports subListView.
    missingId: {
      id = R.id.NvLogo;
      ImageView NvLogo = ViewBindings.findChildViewById(rootView, id);
      if (NvLogo == null) {
        break missingId;
      }

      id = R.id.empty_subscription;
      TextView emptySubscription = ViewBindings.findChildViewById(rootView, id);
      if (emptySubscription == null) {
        break missingId;
      }

      id = R.id.mainSubscription;
      RelativeLayout mainSubscription = ViewBindings.findChildViewById(rootView, id);
      if (mainSubscription == null) {
        break missingId;
      }

      id = R.id.relProd;
      RelativeLayout relProd = ViewBindings.findChildViewById(rootView, id);
      if (relProd == null) {
        break missingId;
      }

      id = R.id.relSubMenu;
      RelativeLayout relSubMenu = ViewBindings.findChildViewById(rootView, id);
      if (relSubMenu == null) {
        break missingId;
      }

      id = R.id.sl_tb_sub_doneButton;
      Button slTbSubDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (slTbSubDoneButton == null) {
        break missingId;
      }

      id = R.id.sl_tb_sub_logoutButton;
      Button slTbSubLogoutButton = ViewBindings.findChildViewById(rootView, id);
      if (slTbSubLogoutButton == null) {
        break missingId;
      }

      id = R.id.sl_toolbar_title_sb;
      TextView slToolbarTitleSb = ViewBindings.findChildViewById(rootView, id);
      if (slToolbarTitleSb == null) {
        break missingId;
      }

      id = R.id.sl_toolbarbottom_warningbutton;
      Button slToolbarbottomWarningbutton = ViewBindings.findChildViewById(rootView, id);
      if (slToolbarbottomWarningbutton == null) {
        break missingId;
      }

      id = R.id.subListView;
      ListView subListView = ViewBindings.findChildViewById(rootView, id);
      if (subListView == null) {
        break missingId;
      }

      id = R.id.subscriptionText;
      TextView subscriptionText = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionText == null) {
        break missingId;
      }

      id = R.id.toolbarSubscription;
      RelativeLayout toolbarSubscription = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubscription == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new DialogFragmentSubscriptionsBinding((LinearLayout) rootView, NvLogo,
          emptySubscription, mainSubscription, relProd, relSubMenu, slTbSubDoneButton,
          slTbSubLogoutButton, slToolbarTitleSb, slToolbarbottomWarningbutton, subListView,
          subscriptionText, toolbarSubscription, view);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
