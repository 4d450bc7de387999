/*
 * Binds a screen held in a NestedScrollView: two RelativeLayouts, a button, a divider, a
 * RecyclerView and three text views. inflate creates the tree and forwards the root to bind, which
 * looks up all eight children in declared order. A binding is built only when every lookup returns
 * a view. The first gap aborts with a NullPointerException naming that view's resource, so code
 * using the fields need not null-check them.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

public final class FragmentDimensionSelectionBinding implements ViewBinding {
  private final NestedScrollView rootView;

  public final RelativeLayout emptyLayout;

  public final Button applyButton;

  public final View divider;

  public final RecyclerView dimensionList;

  public final RelativeLayout contentLayout;

  public final TextView subtitleText;

  public final TextView titleText;

  public final TextView footerText;

  private FragmentDimensionSelectionBinding(NestedScrollView rootView,
      RelativeLayout emptyLayout, Button applyButton, View divider,
      RecyclerView dimensionList, RelativeLayout contentLayout,
      TextView subtitleText, TextView titleText, TextView footerText) {
    this.rootView = rootView;
    this.emptyLayout = emptyLayout;
    this.applyButton = applyButton;
    this.divider = divider;
    this.dimensionList = dimensionList;
    this.contentLayout = contentLayout;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.footerText = footerText;
  }

  @Override
  public NestedScrollView getRoot() {
    return rootView;
  }

  public static FragmentDimensionSelectionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentDimensionSelectionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the root proper layout params while
    // returning the root itself. The manual addView that follows needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(2131492933, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentDimensionSelectionBinding bind(View rootView) {
    int id;
    // Every lookup writes id before searching, so a break at any point leaves id naming the view
    // that was missing.
    missingId: {
      id = 2131296407;
      RelativeLayout emptyLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = 2131296439;
      Button applyButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = 2131296568;
      // The divider is kept as a plain View, so no cast applies and a view of any type with this
      // id is accepted.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = 2131296709;
      RecyclerView dimensionList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (dimensionList == null) {
        break missingId;
      }

      id = 2131296710;
      RelativeLayout contentLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = 2131296949;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = 2131296950;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131296974;
      TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // All eight lookups have succeeded by this point. Only the root cast remains, and it throws
      // ClassCastException if the layout root is not a NestedScrollView.
      return new FragmentDimensionSelectionBinding((NestedScrollView) rootView, emptyLayout,
          applyButton, divider, dimensionList, contentLayout, subtitleText, titleText, footerText);
    }
    // This is reached only through a break, and getResourceName converts the int id into a
    // readable name for the error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
