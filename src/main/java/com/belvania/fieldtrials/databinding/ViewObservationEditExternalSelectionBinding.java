/*
 * Binds an existing view that holds a clear button, a heading text, a LinearLayout container, a
 * browse button and a confirm Button. bind searches for them in that order and builds the binding
 * only when all five exist. The first missing one ends the search with a NullPointerException
 * naming its id. The root is stored uncast, and there is no inflate, so callers pass in a view
 * they already have.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditExternalSelectionBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Found by selection_clear_button, so the field name and the id differ.
   */
  @NonNull
  public final ImageButton clearButton;

  /**
   * Looked up by the heading_text id but exposed under the name labelText.
   */
  @NonNull
  public final TextView labelText;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageButton browseButton;

  @NonNull
  public final Button confirmButton;

  private ViewObservationEditExternalSelectionBinding(@NonNull View rootView,
      @NonNull ImageButton clearButton, @NonNull TextView labelText,
      @NonNull LinearLayout container, @NonNull ImageButton browseButton,
      @NonNull Button confirmButton) {
    this.rootView = rootView;
    this.clearButton = clearButton;
    this.labelText = labelText;
    this.container = container;
    this.browseButton = browseButton;
    this.confirmButton = confirmButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditExternalSelectionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Each failed lookup breaks out with id still set to it. For example, if container is missing,
    // the message names container, and browse_button and confirm_button are never searched.
    missingId: {
      id = R.id.selection_clear_button;
      ImageButton clearButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.heading_text;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.browse_button;
      ImageButton browseButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (browseButton == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed, and the root is passed through without a cast.
      return new ViewObservationEditExternalSelectionBinding(rootView, clearButton, labelText,
          container, browseButton, confirmButton);
    }
    // Converts the int id into its resource name so the message identifies which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
