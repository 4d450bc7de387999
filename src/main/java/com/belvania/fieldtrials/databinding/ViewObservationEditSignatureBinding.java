/*
 * Collects the five required child views of a signature field from an inflated root: an image
 * button, two text views, a layout and a DrawingView. bind resolves them in that order and stops
 * at the first missing ID with an exception naming it. Otherwise it builds an immutable holder
 * whose getRoot returns the root that was passed in.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.measurement.DrawingView;

public final class ViewObservationEditSignatureBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton imageButton;

  /**
   * This field is looked up by R.id.textView, separately from captionView, which comes from
   * R.id.captionView. Both are TextViews, so only the constructor's argument order keeps them
   * apart.
   */
  @NonNull
  public final TextView textView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final DrawingView drawingView;

  @NonNull
  public final TextView captionView;

  private ViewObservationEditSignatureBinding(@NonNull View rootView,
      @NonNull ImageButton imageButton, @NonNull TextView textView, @NonNull LinearLayout layout,
      @NonNull DrawingView drawingView, @NonNull TextView captionView) {
    this.rootView = rootView;
    this.imageButton = imageButton;
    this.textView = textView;
    this.layout = layout;
    this.drawingView = drawingView;
    this.captionView = captionView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditSignatureBinding bind(@NonNull View rootView) {
    // The current lookup's ID is kept here so the failure path after the labelled block can name
    // it.
    int id;
    missingId: {
      id = R.id.imageButton;
      ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.drawingView;
      // This lookup runs after layout and before captionView. When several views are missing, this
      // order decides which name the exception reports.
      DrawingView drawingView = (DrawingView) ViewBindings.findChildViewById(rootView, id);
      if (drawingView == null) {
        break missingId;
      }

      id = R.id.captionView;
      TextView captionView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (captionView == null) {
        break missingId;
      }

      return new ViewObservationEditSignatureBinding(rootView, imageButton, textView, layout,
          drawingView, captionView);
    }
    // Gives a readable name for the failing ID, so the thrown message identifies the view instead
    // of showing only a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
