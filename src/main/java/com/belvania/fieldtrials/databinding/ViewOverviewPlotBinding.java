/*
 * Binds the view_overview_plot layout: a LinearLayout root with a close ImageButton, two TextViews
 * and a LinearLayout chart container. inflate builds the tree, optionally attaches it to a parent,
 * and delegates to bind. bind looks up the four children in order. It throws with the first
 * missing id's resource name, or casts the root and returns a binding whose getRoot is typed
 * LinearLayout.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewOverviewPlotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  /**
   * Typed LinearLayout, so bind fails with ClassCastException if the chart_container view is some
   * other kind of view.
   */
  @NonNull
  public final LinearLayout chartContainer;

  private ViewOverviewPlotBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton closeButton, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull LinearLayout chartContainer) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.chartContainer = chartContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewPlotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewPlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent even when the view is not attached. Attaching with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.view_overview_plot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewPlotBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // First of four lookups. If the close button is missing, no other child is searched and the
      // message names close_button.
      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // The title is found under the plot_title id, so the layout must use that id for this lookup
      // to succeed.
      id = R.id.plot_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.max_label;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // Last required lookup. Reaching the return below means all four children exist.
      id = R.id.chart_container;
      LinearLayout chartContainer = ViewBindings.findChildViewById(rootView, id);
      if (chartContainer == null) {
        break missingId;
      }

      // The root cast comes after all lookups, so a root of the wrong type surfaces as
      // ClassCastException rather than the missing-view message.
      return new ViewOverviewPlotBinding((LinearLayout) rootView, closeButton, titleText,
          subtitleText, chartContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
