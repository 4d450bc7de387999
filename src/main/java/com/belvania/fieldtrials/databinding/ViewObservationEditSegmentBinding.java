/*
 * Wraps a root view holding a material toggle group and a caption. bind resolves both once and
 * throws, naming the missing ID, if either is absent.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.belvania.fieldtrials.R;

public final class ViewObservationEditSegmentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButtonToggleGroup toggleGroup;

  /**
   * This field is found under R.id.captionView rather than under an ID named textView.
   */
  @NonNull
  public final TextView textView;

  private ViewObservationEditSegmentBinding(@NonNull View rootView,
      @NonNull MaterialButtonToggleGroup toggleGroup, @NonNull TextView textView) {
    this.rootView = rootView;
    this.toggleGroup = toggleGroup;
    this.textView = textView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditSegmentBinding bind(@NonNull View rootView) {
    // This is kept outside the block so the throw below can name whichever ID was being looked up
    // when the break happened.
    int id;
    missingId: {
      id = R.id.toggleGroup;
      // The cast is not checked at compile time, so a view with this ID but of another type throws
      // ClassCastException here instead of producing null.
      MaterialButtonToggleGroup toggleGroup =
          (MaterialButtonToggleGroup) ViewBindings.findChildViewById(rootView, id);
      if (toggleGroup == null) {
        break missingId;
      }

      id = R.id.captionView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ViewObservationEditSegmentBinding(rootView, toggleGroup, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
