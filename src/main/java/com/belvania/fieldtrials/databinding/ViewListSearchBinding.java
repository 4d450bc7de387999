/*
 * Inflates the view_list_search layout, or wraps a root that is already inflated, and exposes its
 * app bar and button as typed fields. Both inflate overloads end in bind. bind looks up each
 * required child by id and either builds the holder or throws a NullPointerException that names
 * the first id it could not find.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

public final class ViewListSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final AppCompatButton button;

  private ViewListSearchBinding(@NonNull LinearLayout rootView, @NonNull AppBarView appBar,
      @NonNull AppCompatButton button) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.button = button;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewListSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewListSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params; it never
    // attaches here. Attaching happens on the next lines and only when asked, so attachToParent
    // true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.view_list_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewListSearchBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break out of this labeled block leaves id on the view
    // that was missing. For example, if app_bar is found but button is not, id equals R.id.button
    // and the message below names the button.
    missingId: {
      id = R.id.app_bar;
      AppBarView appBar = (AppBarView) ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.button;
      AppCompatButton button = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ViewListSearchBinding((LinearLayout) rootView, appBar, button);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
