/*
 * Gives typed access to the title, button, two images and description inside an already inflated
 * preview view. There is no inflate method, so the caller supplies a root and passes it to bind,
 * which looks up five ids in order and builds the binding only when every one is found. The root
 * is kept as a plain View, so bind performs no cast on it and any view type can serve as the root.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewExtraPreviewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView previewTitle;

  @NonNull
  public final Button previewButton;

  @NonNull
  public final ImageView imageOne;

  @NonNull
  public final ImageView imageTwo;

  @NonNull
  public final TextView previewDescription;

  private ViewExtraPreviewBinding(@NonNull View rootView, @NonNull TextView previewTitle,
      @NonNull Button previewButton, @NonNull ImageView imageOne, @NonNull ImageView imageTwo,
      @NonNull TextView previewDescription) {
    this.rootView = rootView;
    this.previewTitle = previewTitle;
    this.previewButton = previewButton;
    this.imageOne = imageOne;
    this.imageTwo = imageTwo;
    this.previewDescription = previewDescription;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Lookup order only decides which id the error names: with both imageOne and previewDescription
   * absent, the message names imageOne, because the search stops at the first null.
   */
  @NonNull
  public static ViewExtraPreviewBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.previewTitle;
      TextView previewTitle = ViewBindings.findChildViewById(rootView, id);
      if (previewTitle == null) {
        break missingId;
      }

      id = R.id.previewButton;
      Button previewButton = ViewBindings.findChildViewById(rootView, id);
      if (previewButton == null) {
        break missingId;
      }

      id = R.id.imageOne;
      ImageView imageOne = ViewBindings.findChildViewById(rootView, id);
      if (imageOne == null) {
        break missingId;
      }

      id = R.id.imageTwo;
      ImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
      if (imageTwo == null) {
        break missingId;
      }

      id = R.id.previewDescription;
      TextView previewDescription = ViewBindings.findChildViewById(rootView, id);
      if (previewDescription == null) {
        break missingId;
      }

      return new ViewExtraPreviewBinding(rootView, previewTitle, previewButton, imageOne, imageTwo,
          previewDescription);
    }
    // Reached only through a break, with id holding the one lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
