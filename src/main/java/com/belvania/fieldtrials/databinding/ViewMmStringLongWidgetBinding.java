/*
 * Wraps a layout whose root view is a MaterialEditText, so rootView and editText are the same
 * object. inflate loads that layout, adds it to a parent only when asked, and passes the root to
 * bind, which null-checks it and casts it.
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

public final class ViewMmStringLongWidgetBinding implements ViewBinding {
  @NonNull
  private final MaterialEditText rootView;

  @NonNull
  public final MaterialEditText editText;

  private ViewMmStringLongWidgetBinding(@NonNull MaterialEditText rootView,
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
  public static ViewMmStringLongWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmStringLongWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach false gives the root layout params derived from parent.
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_mm_string_long_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmStringLongWidgetBinding bind(@NonNull View rootView) {
    // Casting null would not fail, so this check is what stops a binding with null fields from
    // being built.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a MaterialEditText.
    MaterialEditText editText = (MaterialEditText) rootView;

    return new ViewMmStringLongWidgetBinding((MaterialEditText) rootView, editText);
  }
}
