/*
 * Gives typed access to a row/column filter row rooted at a LinearLayout: two buttons, two labels
 * and an options container. inflate creates the layout and hands the root to bind, and bind can
 * also be called directly on a view inflated elsewhere. In both cases the five children are
 * resolved in a fixed order, and the first absent one aborts with a NullPointerException naming
 * its ID.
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

public final class ViewPlotRowColumnFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final LinearLayout optionsLayout;

  @NonNull
  public final TextView secondLabel;

  private ViewPlotRowColumnFilterBinding(@NonNull LinearLayout rootView,
      @NonNull Button firstButton, @NonNull Button secondButton, @NonNull TextView firstLabel,
      @NonNull LinearLayout optionsLayout, @NonNull TextView secondLabel) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.firstLabel = firstLabel;
    this.optionsLayout = optionsLayout;
    this.secondLabel = secondLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPlotRowColumnFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root carries no layout params derived
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPlotRowColumnFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root; with true the inflater would
    // return the parent instead. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.view_plot_row_column_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPlotRowColumnFilterBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so the error message after the labeled block can name it.
    int id;
    missingId: {
      id = R.id.first_button;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.second_button;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.first_label;
      TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = R.id.options_layout;
      // optionsLayout is a nested LinearLayout found beneath the root. It is distinct from the
      // LinearLayout root returned by getRoot.
      LinearLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.second_label;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      // Casting rootView requires the bound view to be a LinearLayout, matching the declared
      // return type of getRoot.
      return new ViewPlotRowColumnFilterBinding((LinearLayout) rootView, firstButton, secondButton,
          firstLabel, optionsLayout, secondLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
