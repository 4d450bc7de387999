/*
 * Gives typed access to the view_site_selection_section_header layout: a ConstraintLayout root
 * with two ImageViews and a TextView. Both inflate overloads pass the inflated root to bind, which
 * finds the three children by id and builds the binding only when all are present, otherwise
 * throwing with the first missing id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvania.fieldtrials.R;

public final class ViewSiteSelectionSectionHeaderBinding implements ViewBinding {
  /**
   * Cast from the view given to bind, so bind needs a ConstraintLayout root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView arrowIcon;

  @NonNull
  public final TextView titleText;

  private ViewSiteSelectionSectionHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView icon, @NonNull ImageView arrowIcon, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.icon = icon;
    this.arrowIcon = arrowIcon;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSiteSelectionSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSiteSelectionSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout params; with attachToRoot true the inflater would return
    // parent, so the header is added separately.
    View root = inflater.inflate(R.layout.view_site_selection_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSiteSelectionSectionHeaderBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // Field names differ from ids here: icon comes from header_icon and titleText from
      // section_title_text; the lookup order is header_icon, arrow_icon, section_title_text.
      id = R.id.header_icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.arrow_icon;
      ImageView arrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (arrowIcon == null) {
        break missingId;
      }

      id = R.id.section_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ViewSiteSelectionSectionHeaderBinding((ConstraintLayout) rootView, icon, arrowIcon,
          titleText);
    }
    // Reached only by a break, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
