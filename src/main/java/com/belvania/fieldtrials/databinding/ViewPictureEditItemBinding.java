/*
 * Wraps a picture-edit item whose root is a ConstraintLayout holding a text field, a guideline, an
 * image and an image button. Callers either inflate the item layout, optionally attaching it to a
 * parent, or bind a view they already have. Both paths end in bind, which resolves the four
 * children in order and throws a NullPointerException naming the first one that is absent.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.belvania.fieldtrials.R;

public final class ViewPictureEditItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageButton imageButton;

  @NonNull
  public final ImageView imageView;

  private ViewPictureEditItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editText, @NonNull Guideline guideline, @NonNull ImageView imageView,
      @NonNull ImageButton imageButton) {
    this.rootView = rootView;
    this.editText = editText;
    this.guideline = guideline;
    this.imageView = imageView;
    this.imageButton = imageButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPictureEditItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent: the inflated root gets no layout params from a parent
    // and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPictureEditItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach set to false, so the inflater returns the item root rather than
    // the parent, and that root is what bind receives. The parent only supplies layout params, and
    // attaching is done by hand below. If attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_picture_edit_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPictureEditItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.image_button;
      ImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      // The cast requires the bound root itself to be a ConstraintLayout. Any other root type
      // fails here with ClassCastException even when all four children exist.
      return new ViewPictureEditItemBinding((ConstraintLayout) rootView, editText, guideline,
          imageView, imageButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
