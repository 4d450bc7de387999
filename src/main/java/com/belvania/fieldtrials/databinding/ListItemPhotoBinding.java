/*
 * Wraps the list_item_photo layout, whose only view is an ImageView that serves as both root and
 * photoImage. bind null-checks the view and casts it; no child lookup happens.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_item_photo layout.
 */
public final class ListItemPhotoBinding implements ViewBinding {

  @NonNull
  private final ImageView rootView;

   @NonNull
   public final ImageView photoImage;

  private ListItemPhotoBinding(
      @NonNull ImageView rootView,
      @NonNull ImageView photoImage) {
    this.rootView = rootView;
    this.photoImage = photoImage;
  }

  @NonNull
  @Override
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is manual after inflation, so parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemPhotoBinding bind(@NonNull View rootView) {
    // The cast would let null through, so this check is what rejects a missing root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

     // photoImage and the root are the same object; a root that is not an ImageView throws
     // ClassCastException.
     ImageView photoImage = (ImageView) rootView;


    return new ListItemPhotoBinding((ImageView) rootView, photoImage);
  }
}
