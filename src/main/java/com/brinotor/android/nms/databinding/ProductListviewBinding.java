/*
 * Binds the product_listview layout, a LinearLayout root holding the text views textPrezzo and
 * textProdotto, to typed fields. inflate creates the tree and optionally adds it to a parent, then
 * bind resolves both ids and builds the holder. A missing view ends in a NullPointerException that
 * names it.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class ProductListviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textPrezzo;

  @NonNull
  public final TextView textProdotto;

  private ProductListviewBinding(@NonNull LinearLayout rootView, @NonNull TextView textPrezzo,
      @NonNull TextView textProdotto) {
    this.rootView = rootView;
    this.textPrezzo = textPrezzo;
    this.textProdotto = textProdotto;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductListviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because of the false argument, the parent only supplies layout params here; with a null
    // parent the root's layout params from the layout file are not applied.
    View root = inflater.inflate(R.layout.product_listview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductListviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run textPrezzo then textProdotto, and id always holds the one being checked, so the
    // error below reports whichever failed first.
    missingId: {
      id = R.id.textPrezzo;
      TextView textPrezzo = ViewBindings.findChildViewById(rootView, id);
      if (textPrezzo == null) {
        break missingId;
      }

      id = R.id.textProdotto;
      TextView textProdotto = ViewBindings.findChildViewById(rootView, id);
      if (textProdotto == null) {
        break missingId;
      }

      return new ProductListviewBinding((LinearLayout) rootView, textPrezzo, textProdotto);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
