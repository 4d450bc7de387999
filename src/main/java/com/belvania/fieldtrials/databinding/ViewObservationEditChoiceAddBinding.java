/*
 * Binds a FrameLayout that holds one Button, add_button. inflate loads the layout, attaches it
 * only on request, and passes the root to bind. bind finds the button and throws a
 * NullPointerException naming add_button if it is absent; otherwise it casts the root and builds
 * the binding.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditChoiceAddBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button addButton;

  private ViewObservationEditChoiceAddBinding(@NonNull FrameLayout rootView,
      @NonNull Button addButton) {
    this.rootView = rootView;
    this.addButton = addButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditChoiceAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewObservationEditChoiceAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only for layout params, with attach false. The explicit addView below then
    // runs only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_observation_edit_choice_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewObservationEditChoiceAddBinding bind(@NonNull View rootView) {
    // With a single child to find, no labelled block is needed, and R.id.add_button is used
    // directly in both the lookup and the error message.
    Button addButton = (Button) ViewBindings.findChildViewById(rootView, R.id.add_button);
    if (addButton == null) {
      String missingId = rootView.getResources().getResourceName(R.id.add_button);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast only after the button is found, so a root that is not a FrameLayout throws
    // ClassCastException here.
    return new ViewObservationEditChoiceAddBinding((FrameLayout) rootView, addButton);
  }
}
