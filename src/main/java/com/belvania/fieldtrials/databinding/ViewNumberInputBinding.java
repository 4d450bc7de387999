/*
 * Binds a LinearLayout that holds an EditText and an ImageButton, both found by id. Both inflate
 * overloads feed the inflated root into bind. bind finds the text field first, then the button,
 * and only then casts the root and builds the binding. If either child is absent, it throws a
 * NullPointerException naming the missing id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewNumberInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ImageButton clearButton;

  private ViewNumberInputBinding(@NonNull LinearLayout rootView, @NonNull EditText editText,
      @NonNull ImageButton clearButton) {
    this.rootView = rootView;
    this.editText = editText;
    this.clearButton = clearButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNumberInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNumberInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params while attach stays false, so attaching happens once, below,
    // and only on request. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.view_number_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNumberInputBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // A failing lookup breaks out of this block with id set to the lookup that failed. For
    // example, with edit_text present and clear_button absent, id is R.id.clear_button when the
    // error code runs.
    missingId: {
      id = R.id.edit_text;
      EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.clear_button;
      ImageButton clearButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      // The root is cast only after both children are found. A wrong root type therefore surfaces
      // as ClassCastException only when both children exist.
      return new ViewNumberInputBinding((LinearLayout) rootView, editText, clearButton);
    }
    // Converts the numeric id into its "package:type/entry" resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
