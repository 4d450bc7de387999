/*
 * Binds an existing view that holds a choose Button, a file name TextView and a remove Button.
 * bind finds the three in that order and returns a binding only when all exist; otherwise it
 * throws a NullPointerException naming the first missing id. The root is stored as a plain View,
 * and the class has no inflate.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditFileBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button chooseButton;

  @NonNull
  public final TextView fileNameText;

  @NonNull
  public final Button removeButton;

  private ViewObservationEditFileBinding(@NonNull View rootView, @NonNull Button chooseButton,
      @NonNull TextView fileNameText, @NonNull Button removeButton) {
    this.rootView = rootView;
    this.chooseButton = chooseButton;
    this.fileNameText = fileNameText;
    this.removeButton = removeButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditFileBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // id tracks the current lookup. If choose_button and file_name_text resolve but remove_button
    // does not, id is R.id.remove_button when the break lands after the block.
    missingId: {
      id = R.id.choose_button;
      Button chooseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (chooseButton == null) {
        break missingId;
      }

      id = R.id.file_name_text;
      TextView fileNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fileNameText == null) {
        break missingId;
      }

      id = R.id.remove_button;
      Button removeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      // Every argument here is non-null, because each null lookup broke out of the block first.
      return new ViewObservationEditFileBinding(rootView, chooseButton, fileNameText, removeButton);
    }
    // getResourceName turns the failed numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
