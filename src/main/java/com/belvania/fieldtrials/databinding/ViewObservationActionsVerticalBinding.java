/*
 * Binds a view that already exists by finding first_button and second_button under it, and there
 * is no inflate here. bind keeps the root uncast as a View. It returns only when both buttons are
 * found; otherwise it throws a NullPointerException whose message names the missing id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationActionsVerticalBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton firstButton;

  @NonNull
  public final ImageButton secondButton;

  private ViewObservationActionsVerticalBinding(@NonNull View rootView,
      @NonNull ImageButton firstButton, @NonNull ImageButton secondButton) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationActionsVerticalBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // The order of lookups decides which id is reported. A missing first_button is named even if
    // second_button is missing too, because the search stops at the first failure.
    missingId: {
      id = R.id.first_button;
      ImageButton firstButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.second_button;
      ImageButton secondButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      // Reached only when both lookups returned a view. The root is passed uncast, so its concrete
      // type does not matter.
      return new ViewObservationActionsVerticalBinding(rootView, firstButton, secondButton);
    }
    // The id left in id by the failed lookup is turned into its resource name here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
