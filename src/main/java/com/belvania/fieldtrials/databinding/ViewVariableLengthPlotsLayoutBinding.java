/*
 * Gives typed access to an app bar, a RecyclerView, a ScrollView and a footer found under a root
 * view the caller supplies. Only bind is provided; it keeps the root as a plain View, looks the
 * four children up in a fixed order and either returns a binding holding all of them or throws.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

public final class ViewVariableLengthPlotsLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Looked up by app_bar with the declared type AppBarView, so a view of another type with that id
   * fails the assignment with ClassCastException.
   */
  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final View footer;

  private ViewVariableLengthPlotsLayoutBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull RecyclerView list, @NonNull ScrollView scrollView, @NonNull View footer) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.list = list;
    this.scrollView = scrollView;
    this.footer = footer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVariableLengthPlotsLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // Order is app_bar, plots_list, scroll_view, footer; the list field comes from plots_list.
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.plots_list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.footer;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      return new ViewVariableLengthPlotsLayoutBinding(rootView, appBar, list, scrollView, footer);
    }
    // Names the first of the four ids that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
