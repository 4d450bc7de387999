/*
 * Inflates the view_mm_picture_widget layout, or wraps a root that is already inflated, and
 * exposes two image buttons, a label and an ImageView. Both inflate overloads call bind after the
 * optional attach. bind checks the four children in a fixed order and throws a
 * NullPointerException naming the first missing id, so a partially matching layout never yields a
 * binding.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewMmPictureWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cameraButton;

  @NonNull
  public final ImageButton galleryButton;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final ImageView pictureView;

  private ViewMmPictureWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cameraButton, @NonNull ImageButton galleryButton,
      @NonNull TextView labelText, @NonNull ImageView pictureView) {
    this.rootView = rootView;
    this.cameraButton = cameraButton;
    this.galleryButton = galleryButton;
    this.labelText = labelText;
    this.pictureView = pictureView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmPictureWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmPictureWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes attach false, so the parent only shapes layout params. The root is
    // added to the parent below when attachToParent is true, and a null parent then throws.
    View root = inflater.inflate(R.layout.view_mm_picture_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmPictureWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // cameraButton is looked up by R.id.centerRightButton and galleryButton by R.id.rightButton.
      // These are the same id names that ViewMeasurementCollectionBinding binds, so the layout
      // must use these ids and not names matching the fields.
      id = R.id.centerRightButton;
      ImageButton cameraButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.rightButton;
      ImageButton galleryButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.labelText;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // R.id.pictureView is also the id that the signature binding looks up for its ImageView.
      id = R.id.pictureView;
      ImageView pictureView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (pictureView == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout's root is a LinearLayout.
      return new ViewMmPictureWidgetBinding((LinearLayout) rootView, cameraButton, galleryButton,
          labelText, pictureView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
