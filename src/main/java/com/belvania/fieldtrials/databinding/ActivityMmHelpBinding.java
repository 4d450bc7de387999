/*
 * Binds the activity_mm_help layout, an included toolbar, a footer TextView, a RecyclerView and a
 * title TextView, to typed fields. inflate builds the view tree and passes it to bind. bind
 * resolves the toolbar first and then the remaining children in nested order, throwing a
 * NullPointerException that names the first one absent.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public final class ActivityMmHelpBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView footerView;

  public final RecyclerView recyclerView;

  public final TextView titleView;

  public final IncToolbarBinding toolbar;

  private ActivityMmHelpBinding(LinearLayout rootView, TextView footerView,
      RecyclerView recyclerView, TextView titleView, IncToolbarBinding toolbar) {
    this.rootView = rootView;
    this.footerView = footerView;
    this.recyclerView = recyclerView;
    this.titleView = titleView;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityMmHelpBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMmHelpBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true adds the inflated view explicitly, so it needs a non-null parent. The
    // one-argument overload never attaches.
    View root = inflater.inflate(R.layout.activity_mm_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMmHelpBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296375;
    View toolbar = ViewBindings.findChildViewById(rootView, 2131296375);
    if (toolbar != null) {
      // The toolbar is bound before the other children are checked, so an exception from
      // IncToolbarBinding.bind comes ahead of any missing-view report.
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);
      id = 2131296668;
      TextView footerView = (TextView) ViewBindings.findChildViewById(rootView, 2131296668);
      if (footerView != null) {
        id = 2131296940;
        // The RecyclerView is only located here. Its adapter and layout manager are left for the
        // caller to set.
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, 2131296940);
        if (recyclerView != null) {
          // The title is looked up last although it sits third among the constructor parameters.
          // If it is absent, id holds its value for the exception.
          id = 2131297180;
          TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, 2131297180);
          if (titleView != null) {
            return new ActivityMmHelpBinding((LinearLayout) rootView, footerView, recyclerView,
                titleView, binding_toolbar);
          }
        }
      }
    }
    // This is reached only when a lookup returned null. id names the child whose lookup failed.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
