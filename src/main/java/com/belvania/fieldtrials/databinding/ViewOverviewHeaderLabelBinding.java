/*
 * Binds the view_overview_header_label layout: a LinearLayout root containing an ImageButton and a
 * TextView. inflate builds the tree and hands it to bind. bind requires both children and returns
 * a binding whose getRoot is typed as LinearLayout, so callers need no cast.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewOverviewHeaderLabelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton actionButton;

  @NonNull
  public final TextView labelText;

  private ViewOverviewHeaderLabelBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton actionButton, @NonNull TextView labelText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.labelText = labelText;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, which Java permits for an override.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewHeaderLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewHeaderLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent only to obtain layout params; attachToParent separately decides
    // whether the view is added.
    View root = inflater.inflate(R.layout.view_overview_header_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewHeaderLabelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // Checked first. If both children are missing, the error names action_button and label_text
      // is never searched.
      id = R.id.action_button;
      ImageButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.label_text;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // Cast only after both lookups pass. A root of another type throws ClassCastException rather
      // than the missing-view exception.
      return new ViewOverviewHeaderLabelBinding((LinearLayout) rootView, actionButton, labelText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
