/*
 * Wraps the activity_base_fragment layout. inflate builds the view tree and hands it to bind,
 * which looks up the single required FrameLayout child and throws at once if it is absent. The
 * root is cast to CoordinatorLayout, so the layout's top element must be one.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.belvania.fieldtrials.R;

public final class ActivityBaseFragmentBinding implements ViewBinding {
  private final CoordinatorLayout rootView;

  public final FrameLayout fragmentContainer;

  private ActivityBaseFragmentBinding(CoordinatorLayout rootView, FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static ActivityBaseFragmentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityBaseFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take layout params from it without
    // attaching the view. The view is then added explicitly, so attachToParent true needs a
    // non-null parent, while the one-argument overload works with none.
    View root = inflater.inflate(R.layout.activity_base_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityBaseFragmentBinding bind(View rootView) {
    // Resolve the required child view; a missing one is reported by its resource name.
    FrameLayout fragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, 2131296641);
    if (fragmentContainer == null) {
      String resourceName = rootView.getResources().getResourceName(2131296641);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    // The cast throws ClassCastException if the root view is not a CoordinatorLayout.
    return new ActivityBaseFragmentBinding((CoordinatorLayout) rootView, fragmentContainer);
  }
}
