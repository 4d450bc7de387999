/*
 * Wraps a layout whose root is itself a TextView, so there are no child lookups. The binding holds
 * only the root and can inflate R.layout.view_observations_search_title on request.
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

public final class ViewObservationsSearchTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewObservationsSearchTitleBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationsSearchTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewObservationsSearchTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_observations_search_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewObservationsSearchTitleBinding bind(@NonNull View rootView) {
    // With no child lookup that could fail, this explicit check is the only null guard. Casting
    // null would succeed in Java, so without it a null root would reach the @NonNull field.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    return new ViewObservationsSearchTitleBinding((TextView) rootView);
  }
}
