/*
 * Wraps the view_overview_value layout, whose root is itself a single TextView with no children to
 * look up. inflate creates and optionally attaches it, and bind only rejects null and casts the
 * root to TextView.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * The root is the whole content, so getRoot returns the TextView callers write to.
 */
public final class ViewOverviewValueBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewOverviewValueBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewValueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_overview_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewValueBinding bind(@NonNull View rootView) {
    // Required because casting null to TextView succeeds. Without it, a null root would produce a
    // binding that returns null from getRoot.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    return new ViewOverviewValueBinding((TextView) rootView);
  }
}
