/*
 * Wraps the list_item_ranking_link layout, which consists of a single Button root and exposes no
 * child views. bind only null-checks and casts the view that inflate produced.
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
 * A view binding class for the list_item_ranking_link layout.
 */
public final class ListItemRankingLinkBinding implements ViewBinding {

  @NonNull
  private final Button rootView;

  private ListItemRankingLinkBinding(
      @NonNull Button rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemRankingLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates without a parent or attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemRankingLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent only when attachToParent is true, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.list_item_ranking_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemRankingLinkBinding bind(@NonNull View rootView) {
    // Needed because casting null to Button would not fail.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Button throws ClassCastException.
    return new ListItemRankingLinkBinding((Button) rootView);
  }
}
