/*
 * Inflates the view_mm_select layout, or wraps a root that is already inflated, and exposes two
 * TextViews plus a container that is the root layout itself. Both inflate overloads end in bind.
 * bind finds the texts by id and throws a NullPointerException naming the first missing one.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewMmSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView leftText;

  @NonNull
  public final TextView rightText;

  /**
   * The parameters take leftText before container, which differs from the field order. container
   * and rootView receive the same instance from bind.
   */
  private ViewMmSelectBinding(@NonNull LinearLayout rootView, @NonNull TextView leftText,
      @NonNull LinearLayout container, @NonNull TextView rightText) {
    this.rootView = rootView;
    this.container = container;
    this.leftText = leftText;
    this.rightText = rightText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. The root is attached below when attachToParent is
    // true, and a null parent then throws.
    View root = inflater.inflate(R.layout.view_mm_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmSelectBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // leftText is looked up by R.id.labelText, not by an id matching the field name.
      id = R.id.labelText;
      TextView leftText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (leftText == null) {
        break missingId;
      }

      // The root layout itself doubles as the container.
      LinearLayout container = (LinearLayout) rootView;

      // The container cast on the line above runs before this lookup. A root that is not a
      // LinearLayout therefore throws ClassCastException before rightText is checked.
      id = R.id.rightText;
      TextView rightText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rightText == null) {
        break missingId;
      }

      // The root is cast again here. Since container is the same object, getRoot() and container
      // always refer to one view.
      return new ViewMmSelectBinding((LinearLayout) rootView, leftText, container, rightText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
