/*
 * Binds a RelativeLayout-rooted screen holding a description text and a RecyclerView. inflate
 * creates the tree and calls bind. bind finds both children by id and fails fast with the missing
 * view's resource name if either is absent.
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

public final class FragmentMeasurementApplyToAllPlotsBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final TextView descriptionText;

  public final RecyclerView plotList;

  private FragmentMeasurementApplyToAllPlotsBinding(RelativeLayout rootView,
      TextView descriptionText, RecyclerView plotList) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.plotList = plotList;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static FragmentMeasurementApplyToAllPlotsBinding inflate(
      LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMeasurementApplyToAllPlotsBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, so root is the layout's own RelativeLayout. With
    // attachToParent true, a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(2131492935, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMeasurementApplyToAllPlotsBinding bind(View rootView) {
    int id;
    missingId: {
      // The text view is searched first. If it is missing, the list is never looked up and the
      // error names the text's id.
      id = 2131296547;
      TextView descriptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = 2131296709;
      RecyclerView plotList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (plotList == null) {
        break missingId;
      }

      // Both children were found, and the root is cast to RelativeLayout, which throws
      // ClassCastException for any other root type.
      return new FragmentMeasurementApplyToAllPlotsBinding((RelativeLayout) rootView,
          descriptionText, plotList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
