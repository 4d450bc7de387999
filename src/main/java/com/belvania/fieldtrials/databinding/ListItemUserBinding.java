/*
 * Wraps the list_item_user layout, made of one Button root and no child views. inflate builds the
 * view and bind null-checks it and casts it to Button.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_item_user layout.
 */
public final class ListItemUserBinding implements ViewBinding {

  @NonNull
  private final Button rootView;

  private ListItemUserBinding(
      @NonNull Button rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is manual, so a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.list_item_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemUserBinding bind(@NonNull View rootView) {
    // Rejects null explicitly, since the cast below would accept it.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than Button fails here with ClassCastException.
    return new ListItemUserBinding((Button) rootView);
  }
}
