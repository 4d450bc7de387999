/*
 * Keeps references to the views of a dialog layout whose root is a LinearLayout: two
 * MaterialButtons, an ImageView and two text views. inflate builds the view tree and passes the
 * result to bind. bind fetches the five children by id in order and constructs the binding only
 * after all are found, otherwise throwing with the missing id's resource name.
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

import com.google.android.material.button.MaterialButton;

public final class DialogUpdateBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton confirmButton;

  public final MaterialButton cancelButton;

  public final ImageView iconView;

  public final TextView titleText;

  public final TextView messageText;

  private DialogUpdateBinding(LinearLayout rootView,
      MaterialButton confirmButton, MaterialButton cancelButton,
      ImageView iconView, TextView titleText, TextView messageText) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
    this.iconView = iconView;
    this.titleText = titleText;
    this.messageText = messageText;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogUpdateBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogUpdateBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here whatever the caller asks, so the returned view is the dialog's
    // own root. When attachToParent is true the root is added afterwards, which needs a non-null
    // parent.
    View root = inflater.inflate(2131492932, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogUpdateBinding bind(View rootView) {
    int id;
    // The labeled block serves as an early exit: break skips the constructor call and falls
    // through to the exception with id still set to the view that was not found.
    missingId: {
      id = 2131296418;
      MaterialButton confirmButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = 2131296419;
      MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = 2131296712;
      ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = 2131297205;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131297207;
      TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The root is cast without a lookup, so a root that is not a LinearLayout throws
      // ClassCastException instead of the missing-view error.
      return new DialogUpdateBinding((LinearLayout) rootView, confirmButton, cancelButton, iconView,
          titleText, messageText);
    }
    // Example: with the message text absent, the four earlier lookups pass, id keeps the message
    // text's id, and its resource name ends the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
