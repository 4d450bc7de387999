/*
 * Holds direct references to the sync screen's toolbar binding and its fragment container. Both
 * inflate overloads pass the inflated root to bind, which finds the two children or throws
 * NullPointerException naming the missing id.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;

public final class ActivitySyncBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IncToolbarBinding toolbarBinding;

  /**
   * Filled from the id fragmentContainer.
   */
  @NonNull
  public final FragmentContainerView fragmentContainer;

  private ActivitySyncBinding(@NonNull LinearLayout rootView,
      @NonNull IncToolbarBinding toolbarBinding,
      @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.toolbarBinding = toolbarBinding;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false: the parent only supplies layout params, and a non-null parent is
    // required when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up appBar first, then fragmentContainer, so a layout missing both reports appBar.
   */
  @NonNull
  public static ActivitySyncBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.appBar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      IncToolbarBinding toolbarBinding = IncToolbarBinding.bind(toolbar);

      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both children are found.
      return new ActivitySyncBinding((LinearLayout) rootView, toolbarBinding, fragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
