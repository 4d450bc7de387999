/*
 * Binds a text view and a RecyclerView under an inflated root. It looks up R.id.itemText and then
 * R.id.unitsRecyclerView, and throws with the resource name of the first one missing.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public final class ViewObservationsUnitsItemBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final RecyclerView recyclerView;

  private ViewObservationsUnitsItemBinding(@NonNull View rootView, @NonNull TextView textView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.textView = textView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationsUnitsItemBinding bind(@NonNull View rootView) {
    // This is set before each lookup, so after a break the throw reports exactly the ID that
    // failed.
    int id;
    missingId: {
      id = R.id.itemText;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.unitsRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Both children are known to be non-null here. rootView is stored as given with no type
      // check, so any View can serve as the root.
      return new ViewObservationsUnitsItemBinding(rootView, textView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
