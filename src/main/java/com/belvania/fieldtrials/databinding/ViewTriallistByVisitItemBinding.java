/*
 * Binds a RelativeLayout root with six required children, five TextViews and a plain View kept as
 * daySeparator. bind searches for them by id in field order and constructs the binding only when
 * every one is found; the first miss stops the search and becomes a NullPointerException carrying
 * that id's resource name.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;

public final class ViewTriallistByVisitItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView date;

  /**
   * Typed as View, so any view class under day_separator satisfies the lookup.
   */
  @NonNull
  public final View daySeparator;

  @NonNull
  public final TextView missingMeasurements;

  @NonNull
  public final TextView sites;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView today;

  private ViewTriallistByVisitItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView date,
      @NonNull View daySeparator, @NonNull TextView missingMeasurements, @NonNull TextView sites,
      @NonNull TextView title, @NonNull TextView today) {
    this.rootView = rootView;
    this.date = date;
    this.daySeparator = daySeparator;
    this.missingMeasurements = missingMeasurements;
    this.sites = sites;
    this.title = title;
    this.today = today;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTriallistByVisitItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTriallistByVisitItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return this layout's RelativeLayout rather than parent; attaching is
    // done by addView when requested, with parent required to be non-null then.
    View root = inflater.inflate(R.layout.view_triallist_by_visit_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTriallistByVisitItemBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with that view's id left in `id`.
    int id;
    missingId: {
      // With date present but sites and today both missing, the break leaves R.id.sites in id and
      // today is never looked up.
      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.day_separator;
      View daySeparator = ViewBindings.findChildViewById(rootView, id);
      if (daySeparator == null) {
        break missingId;
      }

      id = R.id.missing_measurements;
      TextView missingMeasurements = ViewBindings.findChildViewById(rootView, id);
      if (missingMeasurements == null) {
        break missingId;
      }

      id = R.id.sites;
      TextView sites = ViewBindings.findChildViewById(rootView, id);
      if (sites == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.today;
      TextView today = ViewBindings.findChildViewById(rootView, id);
      if (today == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root, else ClassCastException after all six lookups
      // succeed.
      return new ViewTriallistByVisitItemBinding((RelativeLayout) rootView, date, daySeparator,
          missingMeasurements, sites, title, today);
    }
    // Reached only through a break, never after the return above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
