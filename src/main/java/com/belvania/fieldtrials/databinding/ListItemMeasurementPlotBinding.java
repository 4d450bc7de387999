/*
 * Binds the list_item_measurement_plot row: a RelativeLayout root with a value text and a unit
 * text. bind looks up the value text before the unit text. It returns the binding only when both
 * exist and otherwise throws for the first one missing.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_item_measurement_plot layout.
 */
public final class ListItemMeasurementPlotBinding implements ViewBinding {

  @NonNull
  private final RelativeLayout rootView;

   @NonNull
   public final TextView valueText;

   @NonNull
   public final TextView unitText;

  private ListItemMeasurementPlotBinding(
      @NonNull RelativeLayout rootView,
      @NonNull TextView valueText,
      @NonNull TextView unitText) {
    this.rootView = rootView;
    this.valueText = valueText;
    this.unitText = unitText;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMeasurementPlotBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so the row is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMeasurementPlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false; with attachToParent true the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.list_item_measurement_plot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMeasurementPlotBinding bind(@NonNull View rootView) {
      // Tracks the current lookup so the error below can name it.
      int id;
      missingId: {
        // A missing value text stops here, before the unit text is searched.
        id = R.id.valueText;
        TextView valueText = ViewBindings.findChildViewById(rootView, id);
        if (valueText == null) {
          break missingId;
        }

        id = R.id.unitText;
        TextView unitText = ViewBindings.findChildViewById(rootView, id);
        if (unitText == null) {
          break missingId;
        }

        // Reached only when both text views were found.
        return new ListItemMeasurementPlotBinding((RelativeLayout) rootView, valueText, unitText);
      }
      // For example, with valueText present and unitText absent, id is R.id.unitText and the
      // message names that resource.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
