/*
 * Gives typed access to an accuracy TextView and an accuracy dot View under an existing root.
 * Unlike the other bindings here it has no inflate methods, so bind must be given a view tree
 * already built elsewhere. bind keeps the root as a plain View without casting and throws, naming
 * the missing id, if either child is absent.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

/**
 * Only bind creates instances, and it needs a root already in hand.
 */
public final class ViewOverviewLocationAccuracyIndicatorBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView accuracyText;

  @NonNull
  public final View accuracyDot;

  private ViewOverviewLocationAccuracyIndicatorBinding(@NonNull View rootView,
      @NonNull TextView accuracyText, @NonNull View accuracyDot) {
    this.rootView = rootView;
    this.accuracyText = accuracyText;
    this.accuracyDot = accuracyDot;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Takes any View as root. Because no cast is applied, the root's own type is never constrained.
   */
  @NonNull
  public static ViewOverviewLocationAccuracyIndicatorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.accuracy_text;
      TextView accuracyText = ViewBindings.findChildViewById(rootView, id);
      if (accuracyText == null) {
        break missingId;
      }

      id = R.id.accuracy_dot;
      View accuracyDot = ViewBindings.findChildViewById(rootView, id);
      if (accuracyDot == null) {
        break missingId;
      }

      // Reached only when both accuracy_text and accuracy_dot were found. The root is stored as
      // given.
      return new ViewOverviewLocationAccuracyIndicatorBinding(rootView, accuracyText, accuracyDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
