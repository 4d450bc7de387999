/*
 * Wraps the list_item_measurement layout, whose root is a MeasurementCollectionView and which
 * exposes no child views. inflate produces the view and bind only null-checks it and casts it to
 * that type.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView;

/**
 * A view binding class for the list_item_measurement layout.
 */
public final class ListItemMeasurementBinding implements ViewBinding {

  @NonNull
  private final MeasurementCollectionView rootView;

  private ListItemMeasurementBinding(
      @NonNull MeasurementCollectionView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public MeasurementCollectionView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMeasurementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMeasurementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens after inflation, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_measurement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMeasurementBinding bind(@NonNull View rootView) {
    // Rejects a null root, which the cast below would otherwise accept.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another class throws ClassCastException here.
    return new ListItemMeasurementBinding((MeasurementCollectionView) rootView);
  }
}
