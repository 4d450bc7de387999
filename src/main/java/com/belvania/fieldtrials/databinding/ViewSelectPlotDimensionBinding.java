/*
 * Gives typed access to a plot-dimension selector under a LinearLayout root: a title, a value
 * field, a container, three labels and a selection spinner. inflate builds the layout and calls
 * bind, while bind alone accepts a root inflated elsewhere. The seven children are resolved in a
 * fixed order, and the first absent one aborts construction with its resource name in a
 * NullPointerException.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

public final class ViewSelectPlotDimensionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  @NonNull
  public final SelectionOptionSpinner optionSpinner;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final EditText valueInput;

  /**
   * Parameters follow the lookup order in bind, which differs from the field declaration order, so
   * keep both in step when adding a view.
   */
  private ViewSelectPlotDimensionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView titleText, @NonNull EditText valueInput, @NonNull LinearLayout container,
      @NonNull TextView firstLabel, @NonNull TextView secondLabel,
      @NonNull SelectionOptionSpinner optionSpinner, @NonNull TextView thirdLabel) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.valueInput = valueInput;
    this.container = container;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.optionSpinner = optionSpinner;
    this.thirdLabel = thirdLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSelectPlotDimensionBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached variant of the overload below, with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSelectPlotDimensionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is fixed to false so the inflater returns the selector root itself. attachToParent
    // is honoured by the addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_select_plot_dimension, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSelectPlotDimensionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // titleText is bound from dimension_title, and the first two labels from
      // dimension_first_label and dimension_second_label. The third label uses plain third_label.
      id = R.id.dimension_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.value_input;
      EditText valueInput = ViewBindings.findChildViewById(rootView, id);
      if (valueInput == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.dimension_first_label;
      TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = R.id.dimension_second_label;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.option_spinner;
      // The generic lookup is cast to SelectionOptionSpinner on assignment, so a view of another
      // type with this ID would raise ClassCastException.
      SelectionOptionSpinner optionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (optionSpinner == null) {
        break missingId;
      }

      id = R.id.third_label;
      TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thirdLabel == null) {
        break missingId;
      }

      // Reached with all seven children found; the root cast then requires the bound view itself
      // to be a LinearLayout.
      return new ViewSelectPlotDimensionBinding((LinearLayout) rootView, titleText, valueInput,
          container, firstLabel, secondLabel, optionSpinner, thirdLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
