/*
 * Binds the list_item_dimension_selection row, a RelativeLayout holding a DateWidget and a
 * SpinnerWidget. bind looks up the date widget first and the spinner widget second. It returns the
 * binding only if both are found; otherwise it throws, naming the missing one.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.measurement.DateWidget;
import com.belvania.fieldtrials.views.widgets.measurement.SpinnerWidget;

/**
 * A view binding class for the list_item_dimension_selection layout.
 */
public final class ListItemDimensionSelectionBinding implements ViewBinding {

  @NonNull
  private final RelativeLayout rootView;

   @NonNull
   public final DateWidget dateWidget;

   @NonNull
   public final SpinnerWidget spinnerWidget;

  private ListItemDimensionSelectionBinding(
      @NonNull RelativeLayout rootView,
      @NonNull DateWidget dateWidget,
      @NonNull SpinnerWidget spinnerWidget) {
    this.rootView = rootView;
    this.dateWidget = dateWidget;
    this.spinnerWidget = spinnerWidget;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemDimensionSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDimensionSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the layout root as the return value; a true attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.list_item_dimension_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemDimensionSelectionBinding bind(@NonNull View rootView) {
      int id;
      // Any break from this block skips construction and goes to the error path with id still
      // naming the failed lookup.
      missingId: {
        id = R.id.dateWidget;
        // If the date widget is missing, the spinner widget is never searched and the error names
        // the date widget.
        DateWidget dateWidget = ViewBindings.findChildViewById(rootView, id);
        if (dateWidget == null) {
          break missingId;
        }

        id = R.id.spinnerWidget;
        SpinnerWidget spinnerWidget = ViewBindings.findChildViewById(rootView, id);
        if (spinnerWidget == null) {
          break missingId;
        }

        // Both widgets are present, so the binding is built around the RelativeLayout root.
        return new ListItemDimensionSelectionBinding((RelativeLayout) rootView, dateWidget,
            spinnerWidget);
      }
      // getResourceName converts the stored id for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
