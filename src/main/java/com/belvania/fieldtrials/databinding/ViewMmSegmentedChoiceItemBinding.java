/*
 * Inflates the view_mm_segmented_choice_item layout, or wraps a root that is already inflated,
 * where the root is itself a single RadioButton. Because there are no children to look up, bind
 * only checks and casts the root.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewMmSegmentedChoiceItemBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private ViewMmSegmentedChoiceItemBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmSegmentedChoiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmSegmentedChoiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The item is added below when attachToParent is
    // true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.view_mm_segmented_choice_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmSegmentedChoiceItemBinding bind(@NonNull View rootView) {
    // No child lookup touches rootView here, and casting null to RadioButton succeeds. Without
    // this check, a null root would produce a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a RadioButton.
    return new ViewMmSegmentedChoiceItemBinding((RadioButton) rootView);
  }
}
