/*
 * Binds a layout whose root is the only view, a TextView, so getRoot is the whole interface.
 * inflate creates that view and bind checks it for null before casting.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belvania.fieldtrials.R;

public final class ViewOrderPositionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewOrderPositionBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOrderPositionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOrderPositionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate hands back the TextView, not parent; attaching happens afterwards and
    // needs parent non-null.
    View root = inflater.inflate(R.layout.view_order_position, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOrderPositionBinding bind(@NonNull View rootView) {
    // Throws with the parameter name, because casting null succeeds in Java and would otherwise
    // leave the binding holding a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewOrderPositionBinding((TextView) rootView);
  }
}
