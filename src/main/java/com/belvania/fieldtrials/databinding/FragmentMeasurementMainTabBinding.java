/*
 * Binds a FrameLayout root containing a title text and a RecyclerView. inflate creates the tree
 * and calls bind. bind finds both children by id and throws a NullPointerException with the
 * missing view's resource name if either is absent.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class FragmentMeasurementMainTabBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final RecyclerView tabList;

  public final TextView titleText;

  private FragmentMeasurementMainTabBinding(FrameLayout rootView,
      RecyclerView tabList, TextView titleText) {
    this.rootView = rootView;
    this.tabList = tabList;
    this.titleText = titleText;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentMeasurementMainTabBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMeasurementMainTabBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the FrameLayout root for bind. When attachToParent
    // is true the root is added by hand, so a null parent then throws.
    View root = inflater.inflate(2131492937, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMeasurementMainTabBinding bind(View rootView) {
    int id;
    missingId: {
      // The title is looked up first and the list second, so when both are missing the error names
      // the title's id.
      id = 2131296596;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131296709;
      RecyclerView tabList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (tabList == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, which throws ClassCastException for any other root type.
      return new FragmentMeasurementMainTabBinding((FrameLayout) rootView, tabList, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
