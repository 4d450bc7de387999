/*
 * Holds a RelativeLayout root with a title text and a RecyclerView. inflate passes its freshly
 * inflated root to bind. bind resolves the two children by id and throws with the missing one's
 * resource name if a lookup fails.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class FragmentMeasurementFilterBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final RecyclerView filterList;

  public final TextView titleText;

  private FragmentMeasurementFilterBinding(RelativeLayout rootView,
      RecyclerView filterList, TextView titleText) {
    this.rootView = rootView;
    this.filterList = filterList;
    this.titleText = titleText;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static FragmentMeasurementFilterBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMeasurementFilterBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params, and attachToRoot false keeps root as
    // this layout. A requested attach then needs a non-null parent.
    View root = inflater.inflate(2131492936, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMeasurementFilterBinding bind(View rootView) {
    int id;
    missingId: {
      // The title is looked up before the list even though the constructor takes the list first.
      // This order only decides which id a missing-view error reports when both are absent.
      id = 2131296547;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131296709;
      RecyclerView filterList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (filterList == null) {
        break missingId;
      }

      // The arguments are reordered to match the constructor, and the root cast throws
      // ClassCastException if the root is not a RelativeLayout.
      return new FragmentMeasurementFilterBinding((RelativeLayout) rootView, filterList, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
