/*
 * Binds an existing view that holds a close button, an ExtraPreviewView, a caption, a divider and
 * a FrameLayout for content, each found by id. bind looks them up one by one in a fixed order and
 * builds the binding only when all five are present, so every field is non-null afterward. The
 * root stays an uncast View and the class has no inflate, so callers bind a view they already
 * have.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.edit.ExtraPreviewView;

public final class ViewObservationEditBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ExtraPreviewView previewView;

  @NonNull
  public final TextView captionText;

  /**
   * Typed as plain View, so the divider lookup needs no cast and accepts whatever view type the
   * layout uses.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout contentFrame;

  private ViewObservationEditBinding(@NonNull View rootView, @NonNull ImageButton closeButton,
      @NonNull ExtraPreviewView previewView, @NonNull TextView captionText,
      @NonNull View divider, @NonNull FrameLayout contentFrame) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.previewView = previewView;
    this.captionText = captionText;
    this.divider = divider;
    this.contentFrame = contentFrame;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // id always holds the lookup in progress, and a break leaves it pointing at the id that
    // returned null. For example, if the close button and preview are found but the caption is
    // not, it holds R.id.caption_text and divider is never searched.
    missingId: {
      id = R.id.close_button;
      ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.preview_view;
      ExtraPreviewView previewView = (ExtraPreviewView) ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.caption_text;
      TextView captionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.content_frame;
      FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // Reached only when all five lookups returned a view.
      return new ViewObservationEditBinding(rootView, closeButton, previewView, captionText,
          divider, contentFrame);
    }
    // Turns the numeric id into its resource name so the exception names the missing view rather
    // than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
