/*
 * Binds an already-inflated view by locating two ImageButtons beneath it. There is no inflate
 * method, so the caller supplies the view. The root is stored as a plain View without a cast. bind
 * either returns a binding with both buttons set or throws a NullPointerException naming the first
 * id it could not find.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationActionsHorizontalBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton firstButton;

  @NonNull
  public final ImageButton secondButton;

  private ViewObservationActionsHorizontalBinding(@NonNull View rootView,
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
  public static ViewObservationActionsHorizontalBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // firstButton is searched before secondButton, so when both are missing the message names
    // first_button and second_button is never looked up.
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

      // Because the root is not cast, any view type that holds both children is accepted.
      return new ViewObservationActionsHorizontalBinding(rootView, firstButton, secondButton);
    }
    // getResourceName turns the failed id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
