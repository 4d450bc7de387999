/*
 * Binds the list_header_dimension_selection layout: a RelativeLayout root holding a close button,
 * a title text and a subtitle text. bind finds the three children by id in that order and
 * constructs the binding only if each one is present. Otherwise it throws, naming the first absent
 * view.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_header_dimension_selection layout.
 */
public final class ListHeaderDimensionSelectionBinding implements ViewBinding {

  @NonNull
  private final RelativeLayout rootView;

   @NonNull
   public final ImageButton closeButton;

   @NonNull
   public final TextView titleText;

   @NonNull
   public final TextView subtitleText;

  private ListHeaderDimensionSelectionBinding(
      @NonNull RelativeLayout rootView,
      @NonNull ImageButton closeButton,
      @NonNull TextView titleText,
      @NonNull TextView subtitleText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListHeaderDimensionSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListHeaderDimensionSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is not attached by inflate itself; if attachToParent is true, parent must be
    // non-null for the addView below.
    View root = inflater.inflate(R.layout.list_header_dimension_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListHeaderDimensionSelectionBinding bind(@NonNull View rootView) {
      // Holds the id being looked up so the error path can name it.
      int id;
      missingId: {
        id = R.id.closeButton;
        // Null here breaks out before titleText is even searched.
        ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
        if (closeButton == null) {
          break missingId;
        }

        id = R.id.titleText;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
          break missingId;
        }

        id = R.id.subtitleText;
        TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
        if (subtitleText == null) {
          break missingId;
        }

        // Reached only when all three lookups succeeded.
        return new ListHeaderDimensionSelectionBinding((RelativeLayout) rootView, closeButton,
            titleText, subtitleText);
      }
      // For example, with closeButton present but titleText absent, id equals R.id.titleText and
      // the message names that resource.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
