/*
 * Wraps a layout whose root is a RecyclerView with no named children. inflate creates it and
 * optionally adds it to a parent, and bind casts the root and returns it through getRoot.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public final class ViewOrderHeadersBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  private ViewOrderHeadersBinding(@NonNull RecyclerView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOrderHeadersBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the RecyclerView detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOrderHeadersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_order_headers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOrderHeadersBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently, so this check is what keeps a null root out of the
    // binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewOrderHeadersBinding((RecyclerView) rootView);
  }
}
