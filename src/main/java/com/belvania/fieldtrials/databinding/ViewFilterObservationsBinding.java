/*
 * Binds an observations filter view that pairs a filter button with a ToggleListView. bind first
 * finds the child with id R.id.filterButton and wraps it with ViewFilterButtonBinding.bind, then
 * finds R.id.observationsToggleList; if either lookup returns null it throws a
 * NullPointerException naming that id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.filters.components.ToggleListView;

public final class ViewFilterObservationsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ViewFilterButtonBinding observationsButton;

  @NonNull
  public final ToggleListView observationsToggleList;

  private ViewFilterObservationsBinding(@NonNull View rootView,
      @NonNull ViewFilterButtonBinding observationsButton,
      @NonNull ToggleListView observationsToggleList) {
    this.rootView = rootView;
    this.observationsButton = observationsButton;
    this.observationsToggleList = observationsToggleList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFilterObservationsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.filterButton;
      View observationsButton = ViewBindings.findChildViewById(rootView, id);
      if (observationsButton == null) {
        break missingId;
      }
      // The button binding is created before the toggle list is looked up, so a filterButton that
      // is not an AppCompatButton throws ClassCastException even when the list is also missing.
      ViewFilterButtonBinding binding_observationsButton = ViewFilterButtonBinding.bind(observationsButton);

      id = R.id.observationsToggleList;
      ToggleListView observationsToggleList = ViewBindings.findChildViewById(rootView, id);
      if (observationsToggleList == null) {
        break missingId;
      }

      return new ViewFilterObservationsBinding(rootView, binding_observationsButton,
          observationsToggleList);
    }
    // id holds R.id.filterButton or R.id.observationsToggleList, whichever lookup returned null
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
