/*
 * Wraps a layout whose root view is itself a MaterialBestSpinner, so the binding holds one view
 * under two names. The one-argument inflate delegates to the three-argument one, which inflates
 * the layout, attaches it to a parent only on request, and hands the root to bind, which rejects
 * null and casts it.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner;

public final class ViewMmSpinnerWidgetBinding implements ViewBinding {
  @NonNull
  private final MaterialBestSpinner rootView;

  /**
   * This is the same object as rootView, because bind passes one cast view to both constructor
   * parameters.
   */
  @NonNull
  public final MaterialBestSpinner spinner;

  private ViewMmSpinnerWidgetBinding(@NonNull MaterialBestSpinner rootView,
      @NonNull MaterialBestSpinner spinner) {
    this.rootView = rootView;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public MaterialBestSpinner getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmSpinnerWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmSpinnerWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params built for parent,
    // and the add happens only below. When attachToParent is true, parent must not be null, or
    // addView throws.
    View root = inflater.inflate(R.layout.view_mm_spinner_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmSpinnerWidgetBinding bind(@NonNull View rootView) {
    // A cast of null would succeed, so without this check a binding with null fields could be
    // built. A null argument instead fails here with a message naming the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails here with ClassCastException.
    MaterialBestSpinner spinner = (MaterialBestSpinner) rootView;

    return new ViewMmSpinnerWidgetBinding((MaterialBestSpinner) rootView, spinner);
  }
}
