/*
 * Wraps the item_picture_list_preview layout, whose root is itself a SquareImageView, and exposes
 * that one view both through getRoot and as pictureImage. Both inflate overloads end in bind,
 * which only null-checks and casts.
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
 * A view binding class for the item_picture_list_preview layout.
 */
public final class ItemPictureListPreviewBinding implements ViewBinding {

  @NonNull
  private final SquareImageView rootView;

   @NonNull
   public final SquareImageView pictureImage;

  private ItemPictureListPreviewBinding(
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
  public static ItemPictureListPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPictureListPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the parent only supplies layout params, then attaches by
    // hand. The parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_picture_list_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPictureListPreviewBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check is what rejects a missing root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

     // Root and pictureImage are the same object; a root of any other type throws
     // ClassCastException here.
     SquareImageView pictureImage = (SquareImageView) rootView;


    return new ItemPictureListPreviewBinding((SquareImageView) rootView, pictureImage);
  }
}
