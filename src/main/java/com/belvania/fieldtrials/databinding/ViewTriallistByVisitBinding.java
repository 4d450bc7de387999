/*
 * Binds a LinearLayout root with a SwitchCompat, a TextView message and a RecyclerView visit list.
 * bind resolves the three children by id in that order and throws a NullPointerException naming
 * the first one it cannot find, so a returned binding always has every field set.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;

public final class ViewTriallistByVisitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat excludeDoneSwitch;

  @NonNull
  public final TextView message;

  @NonNull
  public final RecyclerView visitList;

  private ViewTriallistByVisitBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat excludeDoneSwitch, @NonNull TextView message,
      @NonNull RecyclerView visitList) {
    this.rootView = rootView;
    this.excludeDoneSwitch = excludeDoneSwitch;
    this.message = message;
    this.visitList = visitList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTriallistByVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTriallistByVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the LinearLayout itself for bind; a true attachToParent
    // adds it to parent afterwards and needs parent non-null.
    View root = inflater.inflate(R.layout.view_triallist_by_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTriallistByVisitBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with that view's id left in `id`.
    int id;
    missingId: {
      // Switch, message, then list: with the switch and list both absent, the exception names
      // exclude_done_switch and the list is never looked up.
      id = R.id.exclude_done_switch;
      SwitchCompat excludeDoneSwitch = ViewBindings.findChildViewById(rootView, id);
      if (excludeDoneSwitch == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.visit_list;
      RecyclerView visitList = ViewBindings.findChildViewById(rootView, id);
      if (visitList == null) {
        break missingId;
      }

      // Requires a LinearLayout root; any other type throws ClassCastException.
      return new ViewTriallistByVisitBinding((LinearLayout) rootView, excludeDoneSwitch, message,
          visitList);
    }
    // Only runs after a break, resolving the id of the failed lookup to a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
