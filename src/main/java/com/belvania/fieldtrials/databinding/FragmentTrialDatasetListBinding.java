/*
 * Wraps the fragment_trial_dataset_list layout, whose root is itself a ComposeView. bind therefore
 * does no child lookup and stores that one view both as the root and as composeView.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ComposeView;

import com.belvania.fieldtrials.R;

public final class FragmentTrialDatasetListBinding implements ViewBinding {
  private final ComposeView rootView;

  public final ComposeView composeView;

  private FragmentTrialDatasetListBinding(ComposeView rootView,
      ComposeView composeView) {
    this.rootView = rootView;
    this.composeView = composeView;
  }

  @Override
  public ComposeView getRoot() {
    return rootView;
  }

  public static FragmentTrialDatasetListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentTrialDatasetListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_trial_dataset_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentTrialDatasetListBinding bind(View rootView) {
    // A null root fails here with a NullPointerException naming rootView, before the cast is
    // reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a ComposeView throws ClassCastException at this cast; both fields end
    // up referring to the same view.
    ComposeView composeView = (ComposeView) rootView;

    return new FragmentTrialDatasetListBinding((ComposeView) rootView, composeView);
  }
}
