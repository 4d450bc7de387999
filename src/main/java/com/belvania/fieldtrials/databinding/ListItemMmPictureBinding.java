/*
 * Binds the list_item_mm_picture row: a LinearLayout root holding a caption text and a picture
 * ImageView. bind finds the caption first and then the image. It returns the binding only if both
 * are present and otherwise throws, naming the first missing view.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_item_mm_picture layout.
 */
public final class ListItemMmPictureBinding implements ViewBinding {

  /**
   * Kept as a LinearLayout; bind's cast fails for a root of another type.
   */
  @NonNull
  private final LinearLayout rootView;

   @NonNull
   public final TextView captionText;

   @NonNull
   public final ImageView pictureImage;

  private ListItemMmPictureBinding(
      @NonNull LinearLayout rootView,
      @NonNull TextView captionText,
      @NonNull ImageView pictureImage) {
    this.rootView = rootView;
    this.captionText = captionText;
    this.pictureImage = pictureImage;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMmPictureBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMmPictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached; the addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_mm_picture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMmPictureBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        id = R.id.captionText;
        // Null ends the lookup and the image is not searched.
        TextView captionText = ViewBindings.findChildViewById(rootView, id);
        if (captionText == null) {
          break missingId;
        }

        id = R.id.pictureImage;
        ImageView pictureImage = ViewBindings.findChildViewById(rootView, id);
        if (pictureImage == null) {
          break missingId;
        }

        // Both children exist, so the binding is built.
        return new ListItemMmPictureBinding((LinearLayout) rootView, captionText, pictureImage);
      }
      // The resource name reported is that of the first lookup that returned null.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
