/*
 * Wraps the item_picture_preview layout, where the single SquareImageView is the root, so getRoot
 * and pictureImage return the same view. inflate builds the view and bind checks and casts it; no
 * child lookup takes place.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.SquareImageView;

/**
 * A view binding class for the item_picture_preview layout.
 */
public final class ItemPicturePreviewBinding implements ViewBinding {

  @NonNull
  private final SquareImageView rootView;

   @NonNull
   public final SquareImageView pictureImage;

  private ItemPicturePreviewBinding(
      @NonNull SquareImageView rootView,
      @NonNull SquareImageView pictureImage) {
    this.rootView = rootView;
    this.pictureImage = pictureImage;
  }

  @NonNull
  @Override
  public SquareImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPicturePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPicturePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the return value; attaching is then done manually,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_picture_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPicturePreviewBinding bind(@NonNull View rootView) {
    // Needed because the later casts would pass a null root through unnoticed.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

     // A root that is not a SquareImageView fails here with ClassCastException.
     SquareImageView pictureImage = (SquareImageView) rootView;


    return new ItemPicturePreviewBinding((SquareImageView) rootView, pictureImage);
  }
}
