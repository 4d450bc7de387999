/*
 * Inflates the view_mm_number_widget layout, or wraps a root that is already inflated, and exposes
 * a MaterialEditText input and a unit Spinner. Both inflate overloads route through bind. bind
 * looks up each child in order and throws a NullPointerException naming the first missing id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

public final class ViewMmNumberWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialEditText numberInput;

  @NonNull
  public final Spinner unitSpinner;

  private ViewMmNumberWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialEditText numberInput, @NonNull Spinner unitSpinner) {
    this.rootView = rootView;
    this.numberInput = numberInput;
    this.unitSpinner = unitSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmNumberWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmNumberWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches to the parent. The root is added manually below when attachToParent
    // is true, and that step requires a non-null parent.
    View root = inflater.inflate(R.layout.view_mm_number_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmNumberWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The ids are the underscore forms number_input and unit_spinner, which differ from the
      // field names. A layout must use these exact ids for bind to succeed.
      id = R.id.number_input;
      MaterialEditText numberInput = (MaterialEditText) ViewBindings.findChildViewById(rootView, id);
      if (numberInput == null) {
        break missingId;
      }

      id = R.id.unit_spinner;
      // The same R.id.unit_spinner is also looked up by the range widget binding, so both layouts
      // share that id name.
      Spinner unitSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (unitSpinner == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout.
      return new ViewMmNumberWidgetBinding((LinearLayout) rootView, numberInput, unitSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
