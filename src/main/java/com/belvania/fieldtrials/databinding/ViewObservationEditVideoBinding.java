/*
 * Gives typed access to two buttons, a text view, a layout and an image view. The binding comes
 * either from an existing root via bind, or from inflating R.layout.view_observation_edit_video
 * straight into a parent. In the second case the layout's views are added to the parent and the
 * parent itself is bound, so getRoot then returns that parent rather than a newly created view.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditVideoBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView textView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final ImageView imageView;

  private ViewObservationEditVideoBinding(@NonNull View rootView, @NonNull Button button,
      @NonNull TextView textView, @NonNull LinearLayout layout, @NonNull Button secondButton,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.button = button;
    this.textView = textView;
    this.layout = layout;
    this.secondButton = secondButton;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditVideoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // This fails fast with the argument's name. The inflated views must land in a real parent,
    // because that parent is exactly what bind receives next.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate with a non-null root attaches the inflated views to parent, so they
    // can be found below it on the next line.
    inflater.inflate(R.layout.view_observation_edit_video, parent);
    // This binds the parent, not the view that inflate returned, so the binding's root is the
    // container the caller supplied.
    return bind(parent);
  }

  @NonNull
  public static ViewObservationEditVideoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button;
      Button button = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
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

      id = R.id.videoButton;
      // secondButton comes from R.id.videoButton and imageView from R.id.videoImageView. These IDs
      // have names that differ from the fields.
      Button secondButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.videoImageView;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new ViewObservationEditVideoBinding(rootView, button, textView, layout, secondButton,
          imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
