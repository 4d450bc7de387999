/*
 * Binds a LinearLayout root that contains one Spinner. inflate builds the tree and calls bind.
 * bind returns the binding only when the spinner id is found, and otherwise throws with that id's
 * resource name.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class FragmentMeasurementPreferredUnitSystemBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Spinner unitSpinner;

  private FragmentMeasurementPreferredUnitSystemBinding(LinearLayout rootView,
      Spinner unitSpinner) {
    this.rootView = rootView;
    this.unitSpinner = unitSpinner;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentMeasurementPreferredUnitSystemBinding inflate(
      LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMeasurementPreferredUnitSystemBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflated LinearLayout is returned for bind. An attach request
    // then calls addView and needs a non-null parent.
    View root = inflater.inflate(2131492938, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMeasurementPreferredUnitSystemBinding bind(View rootView) {
    int id;
    missingId: {
      id = 2131297212;
      Spinner unitSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (unitSpinner == null) {
        break missingId;
      }

      // The spinner was found, and the root is cast to LinearLayout, which throws
      // ClassCastException if the layout root is of another type.
      return new FragmentMeasurementPreferredUnitSystemBinding((LinearLayout) rootView, unitSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
