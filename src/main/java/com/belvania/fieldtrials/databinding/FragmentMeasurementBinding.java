/*
 * Wraps a RelativeLayout root and the single ViewPager inside it. inflate builds the layout and
 * hands it to bind, which fails with the pager's resource name when the pager id is not found.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

public final class FragmentMeasurementBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ViewPager viewPager;

  private FragmentMeasurementBinding(RelativeLayout rootView,
      ViewPager viewPager) {
    this.rootView = rootView;
    this.viewPager = viewPager;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static FragmentMeasurementBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMeasurementBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the inflated RelativeLayout, not the parent.
    // Attaching happens below and needs a non-null parent.
    View root = inflater.inflate(2131492934, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMeasurementBinding bind(View rootView) {
    int id;
    missingId: {
      id = 2131297229;
      ViewPager viewPager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // With one child the labeled block has a single exit path: either the pager is found and the
      // binding is returned, or the break leads to the exception.
      return new FragmentMeasurementBinding((RelativeLayout) rootView, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
