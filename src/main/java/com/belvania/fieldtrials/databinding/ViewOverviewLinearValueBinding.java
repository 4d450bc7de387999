/*
 * Binds the view_overview_linear_value layout: a FrameLayout root containing a value TextView and
 * a LinearLayout unit container holding a unit TextView. inflate builds and optionally attaches
 * the tree, then calls bind. bind requires all three children in order before casting the root. It
 * returns a binding typed to FrameLayout or throws naming the first missing id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewOverviewLinearValueBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView valueText;

  /**
   * Held separately from unitText, so callers can act on the container as a whole, for example its
   * visibility.
   */
  @NonNull
  public final LinearLayout unitContainer;

  @NonNull
  public final TextView unitText;

  private ViewOverviewLinearValueBinding(@NonNull FrameLayout rootView,
      @NonNull TextView valueText, @NonNull LinearLayout unitContainer,
      @NonNull TextView unitText) {
    this.rootView = rootView;
    this.valueText = valueText;
    this.unitContainer = unitContainer;
    this.unitText = unitText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewLinearValueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewLinearValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used for layout params only. attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.view_overview_linear_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewLinearValueBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.title_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // Checked before unit_text. If the container and its text are both missing, the message
      // names unit_container.
      id = R.id.unit_container;
      LinearLayout unitContainer = ViewBindings.findChildViewById(rootView, id);
      if (unitContainer == null) {
        break missingId;
      }

      id = R.id.unit_text;
      TextView unitText = ViewBindings.findChildViewById(rootView, id);
      if (unitText == null) {
        break missingId;
      }

      // Cast last, so ClassCastException for a wrong root type can only occur after every child
      // lookup passed.
      return new ViewOverviewLinearValueBinding((FrameLayout) rootView, valueText, unitContainer,
          unitText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
