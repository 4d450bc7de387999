/*
 * Binds the activity_plot_grid layout, an included toolbar and a ViewPager, to typed fields.
 * inflate builds the view tree and hands it to bind, which resolves the toolbar and then the
 * pager, throwing a NullPointerException naming whichever is absent first.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.belvania.fieldtrials.R;

public final class ActivityPlotGridBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ViewPager plotPager;

  public final IncToolbarBinding toolbar;

  private ActivityPlotGridBinding(LinearLayout rootView, ViewPager plotPager,
      IncToolbarBinding toolbar) {
    this.rootView = rootView;
    this.plotPager = plotPager;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityPlotGridBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityPlotGridBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true adds the view explicitly and needs a non-null parent; with attach set to
    // false the parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_plot_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityPlotGridBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296375;
    View toolbar = ViewBindings.findChildViewById(rootView, 2131296375);
    if (toolbar != null) {
      // The toolbar is wrapped in IncToolbarBinding before the pager lookup, so its exceptions
      // surface first.
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);
      // The pager is looked up without advancing id first. id still holds the toolbar's value at
      // this point.
      ViewPager plotPager = (ViewPager) ViewBindings.findChildViewById(rootView, 2131297229);
      if (plotPager != null) {
        return new ActivityPlotGridBinding((LinearLayout) rootView, plotPager, binding_toolbar);
      }
      // id is set to the pager's value only on the failure path, just before the fall-through. The
      // reported resource is therefore the pager whenever the toolbar was found.
      id = 2131297229;
    }
    // This is reached when either lookup returned null.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
