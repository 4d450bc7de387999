/*
 * Wraps a layout whose root is itself the button, so the binding holds no child references and
 * getRoot returns that AppCompatButton directly; inflate creates R.layout.view_filter_button and
 * bind casts the view it is given.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.belvania.fieldtrials.R;

public final class ViewFilterButtonBinding implements ViewBinding {
  @NonNull
  private final AppCompatButton rootView;

  private ViewFilterButtonBinding(@NonNull AppCompatButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFilterButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFilterButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_filter_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFilterButtonBinding bind(@NonNull View rootView) {
    // A null root fails here with the message "rootView" instead of producing a binding whose root
    // is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any view that is not an AppCompatButton throws ClassCastException at this cast.
    return new ViewFilterButtonBinding((AppCompatButton) rootView);
  }
}
