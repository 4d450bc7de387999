/*
 * Binds a FrameLayout root holding a TextView message and a RecyclerView trial list. inflate
 * builds the view and bind looks up both children by id, returning the binding only when both
 * exist and otherwise throwing a NullPointerException with the missing id's resource name.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;

public final class ViewTriallistByTrialBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final RecyclerView trialList;

  private ViewTriallistByTrialBinding(@NonNull FrameLayout rootView, @NonNull TextView message,
      @NonNull RecyclerView trialList) {
    this.rootView = rootView;
    this.message = message;
    this.trialList = trialList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTriallistByTrialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTriallistByTrialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach so it returns the FrameLayout itself; when attachToParent is
    // true the root is added to parent by hand, which must then be non-null.
    View root = inflater.inflate(R.layout.view_triallist_by_trial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTriallistByTrialBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with that view's id left in `id`.
    int id;
    missingId: {
      // message is checked before trial_list, so with both absent the error names message.
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.trial_list;
      RecyclerView trialList = ViewBindings.findChildViewById(rootView, id);
      if (trialList == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ViewTriallistByTrialBinding((FrameLayout) rootView, message, trialList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
