/*
 * Binds the layout whose root is a single MaterialEditText, and the binding's root and editText
 * refer to that same view. Either inflate overload ends in bind, which rejects null and casts the
 * root.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

public final class ViewMmStringWidgetBinding implements ViewBinding {
  @NonNull
  private final MaterialEditText rootView;

  @NonNull
  public final MaterialEditText editText;

  private ViewMmStringWidgetBinding(@NonNull MaterialEditText rootView,
      @NonNull MaterialEditText editText) {
    this.rootView = rootView;
    this.editText = editText;
  }

  @Override
  @NonNull
  public MaterialEditText getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmStringWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmStringWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params here. The add happens below, and only if
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.view_mm_string_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmStringWidgetBinding bind(@NonNull View rootView) {
    // A null root would otherwise pass the cast unchanged, so it is rejected up front with the
    // parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type throws ClassCastException here, and null never reaches this line.
    MaterialEditText editText = (MaterialEditText) rootView;

    return new ViewMmStringWidgetBinding((MaterialEditText) rootView, editText);
  }
}
