/*
 * Resolves the four required views of a help screen from an inflated root: an AppBarView, a text
 * view, a RecyclerView and a NestedScrollView. bind tries them in that order and throws, naming
 * the first absent ID. On success, the private constructor stores them together with the root.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

public final class ViewObservationHelpBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final TextView textView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final NestedScrollView scrollView;

  private ViewObservationHelpBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull TextView textView, @NonNull RecyclerView recyclerView,
      @NonNull NestedScrollView scrollView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.textView = textView;
    this.recyclerView = recyclerView;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationHelpBinding bind(@NonNull View rootView) {
    // This holds the ID being tried, so a break leaves it naming the view that was not found.
    int id;
    missingId: {
      id = R.id.appBar;
      AppBarView appBar = (AppBarView) ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // The text, list and scroll fields come from R.id.helpTextView, R.id.helpRecyclerView and
      // R.id.nestedScrollView. R.id is shared across the app, so if this layout drops one of these
      // IDs while another layout still declares it, the code still compiles and this lookup
      // returns null at run time.
      id = R.id.helpTextView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.helpRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      return new ViewObservationHelpBinding(rootView, appBar, textView, recyclerView, scrollView);
    }
    // Only the first missing ID is reported. With appBar and helpTextView both absent, the message
    // names appBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
