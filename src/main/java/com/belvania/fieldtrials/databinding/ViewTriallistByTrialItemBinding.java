/*
 * Binds a RelativeLayout root with six required TextViews: corner label, description, missing
 * measurements, objective, subtitle and title. bind finds them in that order and, once all six are
 * present, wraps them with the cast root; the first absent id aborts the lookup and is named in
 * the thrown NullPointerException. inflate only creates the view tree and defers to bind.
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

public final class ViewTriallistByTrialItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cornerLabel;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView missingMeasurements;

  @NonNull
  public final TextView objective;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ViewTriallistByTrialItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView cornerLabel, @NonNull TextView description,
      @NonNull TextView missingMeasurements, @NonNull TextView objective,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.cornerLabel = cornerLabel;
    this.description = description;
    this.missingMeasurements = missingMeasurements;
    this.objective = objective;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTriallistByTrialItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the root with no parent, so it is left detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTriallistByTrialItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed regardless of attachToParent so the returned view is this layout's root
    // rather than parent; addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_triallist_by_trial_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTriallistByTrialItemBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with that view's id left in `id`.
    int id;
    missingId: {
      // Six lookups follow in a fixed order and each stops the rest on failure: if description and
      // title are missing, id is R.id.description when the block exits.
      id = R.id.corner_label;
      TextView cornerLabel = ViewBindings.findChildViewById(rootView, id);
      if (cornerLabel == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.missing_measurements;
      TextView missingMeasurements = ViewBindings.findChildViewById(rootView, id);
      if (missingMeasurements == null) {
        break missingId;
      }

      id = R.id.objective;
      TextView objective = ViewBindings.findChildViewById(rootView, id);
      if (objective == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or the cast throws ClassCastException.
      return new ViewTriallistByTrialItemBinding((RelativeLayout) rootView, cornerLabel, description,
          missingMeasurements, objective, subtitle, title);
    }
    // getResourceName turns the leftover id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
