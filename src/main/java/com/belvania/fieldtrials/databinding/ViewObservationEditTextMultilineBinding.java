/*
 * Resolves a label TextView and an EditText from R.id.textView and R.id.editText under an inflated
 * root. It returns a holder for both, or throws when either is absent.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditTextMultilineBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final EditText editText;

  private ViewObservationEditTextMultilineBinding(@NonNull View rootView,
      @NonNull TextView textView, @NonNull EditText editText) {
    this.rootView = rootView;
    this.textView = textView;
    this.editText = editText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditTextMultilineBinding bind(@NonNull View rootView) {
    int id;
    // A null from either lookup leaves this block early and skips the constructor, so no instance
    // ever holds a null field.
    missingId: {
      id = R.id.textView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.editText;
      EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      return new ViewObservationEditTextMultilineBinding(rootView, textView, editText);
    }
    // Converts the stored ID to its resource name for the exception text. The lookups run textView
    // first, so textView is the one reported when both are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
