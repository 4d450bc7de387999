/*
 * Binds the list_item_measurement_filter row: a RelativeLayout root with a single Switch child.
 * inflate builds the row and bind looks up the switch by id. bind returns the binding when the
 * switch is found and otherwise throws with the switch's resource name.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_item_measurement_filter layout.
 */
public final class ListItemMeasurementFilterBinding implements ViewBinding {

  @NonNull
  private final RelativeLayout rootView;

   @NonNull
   public final Switch toggle;

  private ListItemMeasurementFilterBinding(
      @NonNull RelativeLayout rootView,
      @NonNull Switch toggle) {
    this.rootView = rootView;
    this.toggle = toggle;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMeasurementFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMeasurementFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view afterwards when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.list_item_measurement_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMeasurementFilterBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        id = R.id.toggle;
        // Null means the layout has no view with this id; a view that is not a Switch throws
        // ClassCastException instead.
        Switch toggle = ViewBindings.findChildViewById(rootView, id);
        if (toggle == null) {
          break missingId;
        }

        // The root must be a RelativeLayout for this cast.
        return new ListItemMeasurementFilterBinding((RelativeLayout) rootView, toggle);
      }
      // Only one lookup exists, so any failure here names the toggle id.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
