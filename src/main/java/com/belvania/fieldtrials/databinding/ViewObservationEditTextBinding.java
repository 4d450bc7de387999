/*
 * Pairs a label TextView with an EditText found below an inflated root. When either lookup fails,
 * it throws a NullPointerException naming the first missing ID.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditTextBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final EditText editText;

  private ViewObservationEditTextBinding(@NonNull View rootView, @NonNull TextView textView,
      @NonNull EditText editText) {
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
  public static ViewObservationEditTextBinding bind(@NonNull View rootView) {
    // This holds the ID currently being searched. After a break it is the one that was not found,
    // for example R.id.editText when only the label exists.
    int id;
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

      // This line is reached only when both lookups returned non-null, which is what lets the
      // fields carry @NonNull.
      return new ViewObservationEditTextBinding(rootView, textView, editText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
