/*
 * Binds the activity_router layout, whose root FrameLayout is itself the container. bind performs
 * no child lookups, so it exposes the same view through both getRoot and container.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvania.fieldtrials.R;

public final class ActivityRouterBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout container;

  private ActivityRouterBinding(FrameLayout rootView, FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityRouterBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityRouterBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_router, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityRouterBinding bind(View rootView) {
    // With no child lookup to fail on, this explicit check is what rejects a null root before the
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // container is the root itself. The cast throws ClassCastException if the layout's top element
    // is not a FrameLayout.
    FrameLayout container = (FrameLayout) rootView;

    return new ActivityRouterBinding((FrameLayout) rootView, container);
  }
}
