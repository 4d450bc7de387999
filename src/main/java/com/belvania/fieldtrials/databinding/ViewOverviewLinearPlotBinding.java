/*
 * Binds the view_overview_linear_plot layout: a LinearLayout root with a Button and two TextViews
 * for the minimum and maximum labels. inflate builds the tree and calls bind.
 * ViewOverviewLinearBinding.bind also calls bind directly on its plot_panel view. In both paths,
 * all three children must be present before the root is cast and the binding returned.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * Used standalone through inflate or nested inside ViewOverviewLinearBinding as its plotPanel
 * field.
 */
public final class ViewOverviewLinearPlotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button plotButton;

  @NonNull
  public final TextView minLabel;

  @NonNull
  public final TextView maxLabel;

  private ViewOverviewLinearPlotBinding(@NonNull LinearLayout rootView,
      @NonNull Button plotButton, @NonNull TextView minLabel, @NonNull TextView maxLabel) {
    this.rootView = rootView;
    this.plotButton = plotButton;
    this.minLabel = minLabel;
    this.maxLabel = maxLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewLinearPlotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewLinearPlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is false the view stays detached, and the caller is responsible for
    // adding getRoot to a container.
    View root = inflater.inflate(R.layout.view_overview_linear_plot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewLinearPlotBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // Lookups run in the order plot_button, min_label, max_label. With several missing, the
      // message names the first in that order.
      id = R.id.plot_button;
      Button plotButton = ViewBindings.findChildViewById(rootView, id);
      if (plotButton == null) {
        break missingId;
      }

      id = R.id.min_label;
      TextView minLabel = ViewBindings.findChildViewById(rootView, id);
      if (minLabel == null) {
        break missingId;
      }

      id = R.id.max_label;
      TextView maxLabel = ViewBindings.findChildViewById(rootView, id);
      if (maxLabel == null) {
        break missingId;
      }

      // Casting after the lookups means a non-LinearLayout root throws ClassCastException only
      // once every child id was found.
      return new ViewOverviewLinearPlotBinding((LinearLayout) rootView, plotButton, minLabel,
          maxLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
