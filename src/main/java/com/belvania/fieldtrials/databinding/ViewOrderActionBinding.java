/*
 * Wraps a layout that is a single ImageButton, so the binding has no child fields and bind does no
 * id lookups, only a null check and a cast of the root.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belvania.fieldtrials.R;

public final class ViewOrderActionBinding implements ViewBinding {
  @NonNull
  private final ImageButton rootView;

  private ViewOrderActionBinding(@NonNull ImageButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOrderActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOrderActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the button itself; a true attachToParent then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_order_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOrderActionBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not an ImageButton fails here with ClassCastException.
    return new ViewOrderActionBinding((ImageButton) rootView);
  }
}
