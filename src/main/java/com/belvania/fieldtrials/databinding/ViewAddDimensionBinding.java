/*
 * Wraps the view_add_dimension layout's root LinearLayout and its four required children (app bar,
 * name field, error text, save button) in one object. inflate builds the layout and may attach it
 * to a parent, then passes the root to bind. bind looks up each child by id in a fixed order and
 * throws on the first one it cannot find. Callers use the public final fields for the children and
 * getRoot for the root.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

/**
 * View binding of view_add_dimension (the add-an-option screen): app bar, name field, error text
 * and save button.
 */
public final class ViewAddDimensionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final EditText name;

  @NonNull
  public final TextView error;

  @NonNull
  public final Button save;

  private ViewAddDimensionBinding(@NonNull LinearLayout rootView, @NonNull AppBarView appBar,
      @NonNull EditText name, @NonNull TextView error, @NonNull Button save) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.name = name;
    this.error = error;
    this.save = save;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAddDimensionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so that the layout's own root comes back rather than the
    // parent. Attaching is done by hand below, so a null parent with attachToParent true throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.view_add_dimension, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAddDimensionBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so a break leaves id holding the first missing
    // child's id, which the code after the block reports.
    missingId: {
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      id = R.id.name;
      EditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }
      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }
      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }
      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ViewAddDimensionBinding((LinearLayout) rootView, appBar, name, error, save);
    }
    // Reached only through a break; getResourceName turns the numeric id into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
