/*
 * Binds a FrameLayout root holding one TextView found under R.id.actionText, and can inflate
 * R.layout.view_overview_filters_action on its own.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewOverviewFiltersActionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textView;

  private ViewOverviewFiltersActionBinding(@NonNull FrameLayout rootView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewFiltersActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewFiltersActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only lends layout params. The root is attached afterwards when attachToParent is
    // set, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.view_overview_filters_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewFiltersActionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With a single lookup, any failure names the resource for R.id.actionText.
      id = R.id.actionText;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // getRoot is typed as FrameLayout, so callers need no cast. The cast here throws
      // ClassCastException if the root is of another type.
      return new ViewOverviewFiltersActionBinding((FrameLayout) rootView, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
