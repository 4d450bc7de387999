/*
 * Binds the ten required child views of a single-picture editor to typed fields, starting from a
 * root view that has already been inflated. bind searches below the root for each ID in turn,
 * stops at the first one that is absent and throws with its resource name. Otherwise it passes all
 * ten views to the private constructor. Several fields are filled from IDs with other names, so
 * the field-to-ID mapping inside bind is the one place that ties this class to the layout.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditPictureBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout topLayout;

  /**
   * This field is filled from R.id.button, not from R.id.firstButton.
   */
  @NonNull
  public final Button firstButton;

  @NonNull
  public final TextView textView;

  /**
   * This field is filled from R.id.layout.
   */
  @NonNull
  public final LinearLayout middleLayout;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout footerLayout;

  /**
   * This field is read from R.id.firstButton, while the field named firstButton comes from
   * R.id.button. Swapping those two IDs in the layout would swap these buttons.
   */
  @NonNull
  public final Button saveButton;

  /**
   * This field is read from R.id.secondButton.
   */
  @NonNull
  public final Button cancelButton;

  /**
   * The argument order must match the call in bind. Several parameters share a type (four
   * LinearLayouts and three Buttons), so a swapped pair would still compile and would silently
   * bind the wrong view.
   */
  private ViewObservationEditPictureBinding(@NonNull View rootView,
      @NonNull LinearLayout topLayout, @NonNull Button firstButton, @NonNull TextView textView,
      @NonNull LinearLayout middleLayout, @NonNull LinearLayout bottomLayout,
      @NonNull ScrollView scrollView, @NonNull ImageView imageView,
      @NonNull LinearLayout footerLayout, @NonNull Button saveButton,
      @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.topLayout = topLayout;
    this.firstButton = firstButton;
    this.textView = textView;
    this.middleLayout = middleLayout;
    this.bottomLayout = bottomLayout;
    this.scrollView = scrollView;
    this.imageView = imageView;
    this.footerLayout = footerLayout;
    this.saveButton = saveButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditPictureBinding bind(@NonNull View rootView) {
    // This holds the ID being searched. After a break, it is the ID that came back null, and the
    // code after the block uses it to build the message.
    int id;
    missingId: {
      id = R.id.topLayout;
      LinearLayout topLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.button;
      Button firstButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout middleLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (middleLayout == null) {
        break missingId;
      }

      id = R.id.bottomLayout;
      LinearLayout bottomLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.footerLayout;
      LinearLayout footerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.firstButton;
      Button saveButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.secondButton;
      Button cancelButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new ViewObservationEditPictureBinding(rootView, topLayout, firstButton, textView,
          middleLayout, bottomLayout, scrollView, imageView, footerLayout, saveButton,
          cancelButton);
    }
    // This is reached only through a break, so id is the first ID that came back null. For
    // example, a layout lacking both scrollView and imageView reports scrollView, because it is
    // looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
