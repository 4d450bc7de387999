/*
 * Binds the view_overview_linear_header layout, whose root is a FrameLayout holding an
 * ImageButton, a LinearLayout title container and a title TextView. inflate creates the tree,
 * optionally attaches it, and calls bind. bind looks up the three children in a fixed order and
 * stops at the first absent one. It throws with that id's resource name; otherwise it returns a
 * binding with getRoot typed as FrameLayout.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewOverviewLinearHeaderBinding implements ViewBinding {
  /**
   * Typed FrameLayout because bind casts the root. The narrowed type also flows out through
   * getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView titleText;

  private ViewOverviewLinearHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton backButton, @NonNull LinearLayout titleContainer,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.titleContainer = titleContainer;
    this.titleText = titleText;
  }

  /**
   * Overrides ViewBinding's View-returning method with a FrameLayout return type, so callers can
   * use FrameLayout methods without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewLinearHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewLinearHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent only for layout params. When attachToParent is true, parent must be
    // non-null because addView is called on it.
    View root = inflater.inflate(R.layout.view_overview_linear_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewLinearHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.action_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // Searched second. It is reached only when the ImageButton lookup succeeded, so the error
      // always reports the earliest missing child.
      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The FrameLayout cast happens last, so a root of the wrong type fails with
      // ClassCastException only after all three children were found.
      return new ViewOverviewLinearHeaderBinding((FrameLayout) rootView, backButton, titleContainer,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
