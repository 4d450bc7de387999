/*
 * Binds a date filter view made of a toggle and a nested filter button. bind finds the ToggleView
 * under R.id.dateToggle, then the child with id R.id.filterButton, which it wraps through
 * ViewFilterButtonBinding.bind so that dateButton exposes that button binding instead of the raw
 * view.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.filters.components.ToggleView;

public final class ViewFilterDateBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ToggleView dateToggle;

  /**
   * Looked up by the id filterButton, not by a name matching this field;
   * ViewFilterObservationsBinding uses the same id for its button.
   */
  @NonNull
  public final ViewFilterButtonBinding dateButton;

  private ViewFilterDateBinding(@NonNull View rootView, @NonNull ToggleView dateToggle,
      @NonNull ViewFilterButtonBinding dateButton) {
    this.rootView = rootView;
    this.dateToggle = dateToggle;
    this.dateButton = dateButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFilterDateBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.dateToggle;
      ToggleView dateToggle = ViewBindings.findChildViewById(rootView, id);
      if (dateToggle == null) {
        break missingId;
      }

      id = R.id.filterButton;
      View dateButton = ViewBindings.findChildViewById(rootView, id);
      if (dateButton == null) {
        break missingId;
      }
      // The found view must be an AppCompatButton, since ViewFilterButtonBinding.bind casts it.
      ViewFilterButtonBinding binding_dateButton = ViewFilterButtonBinding.bind(dateButton);

      return new ViewFilterDateBinding(rootView, dateToggle, binding_dateButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
