/*
 * Exposes a min/max range input row under a LinearLayout root: two text fields and a clear button,
 * which sits between them in lookup order. inflate builds the row and binds it, while bind alone
 * works on a row inflated elsewhere. Either path throws with the resource name of the first
 * missing child.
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

public final class ViewRangeInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton clearButton;

  @NonNull
  public final EditText maxInput;

  @NonNull
  public final EditText minInput;

  private ViewRangeInputBinding(@NonNull LinearLayout rootView, @NonNull EditText minInput,
      @NonNull ImageButton clearButton, @NonNull EditText maxInput) {
    this.rootView = rootView;
    this.minInput = minInput;
    this.clearButton = clearButton;
    this.maxInput = maxInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRangeInputBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached row with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRangeInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the row itself. The addView below does the
    // attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_range_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRangeInputBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.min_input;
      EditText minInput = ViewBindings.findChildViewById(rootView, id);
      if (minInput == null) {
        break missingId;
      }

      id = R.id.clear_button;
      ImageButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.max_input;
      EditText maxInput = ViewBindings.findChildViewById(rootView, id);
      if (maxInput == null) {
        break missingId;
      }

      // Because of the root cast, bind only accepts a LinearLayout root. Any other root type
      // yields ClassCastException after all three lookups pass.
      return new ViewRangeInputBinding((LinearLayout) rootView, minInput, clearButton, maxInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
