/*
 * Gives typed access to the feedback layout's single view. inflate builds the layout and passes
 * its root to bind, which casts that root and uses it for both fields. Nothing is looked up by id,
 * so the root must itself be a FragmentContainerView, or the cast throws ClassCastException.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentContainerView;

import com.belvania.fieldtrials.R;

/**
 * View binding for send_feedback_layout. The layout root is itself the FragmentContainerView that
 * holds SendFeedbackFragment, so it is both the root and feedbackFragment.
 */
public final class SendFeedbackLayoutBinding implements ViewBinding {
  private final FragmentContainerView rootView;

  public final FragmentContainerView feedbackFragment;

  private SendFeedbackLayoutBinding(FragmentContainerView rootView,
      FragmentContainerView feedbackFragment) {
    this.rootView = rootView;
    this.feedbackFragment = feedbackFragment;
  }

  @Override
  public FragmentContainerView getRoot() {
    return rootView;
  }

  public static SendFeedbackLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SendFeedbackLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated unattached and added to the parent afterwards, so that bind receives
    // the layout's own root rather than the parent. With attachToParent true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.send_feedback_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SendFeedbackLayoutBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    FragmentContainerView feedbackFragment = (FragmentContainerView) rootView;
    return new SendFeedbackLayoutBinding(feedbackFragment, feedbackFragment);
  }
}
