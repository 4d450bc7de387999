/*
 * Binds a searchable list made of a RecyclerView and a search field beneath a root supplied by the
 * caller. bind resolves both by ID, the list first, and throws a NullPointerException naming
 * whichever one is missing. The root keeps its plain View type, so no cast is applied to it.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public final class ViewSearchableListBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchInput;

  private ViewSearchableListBinding(@NonNull View rootView, @NonNull RecyclerView recyclerView,
      @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSearchableListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The list uses the list_recycler_view ID, so a layout that only has recycler_view would
      // fail here.
      id = R.id.list_recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      return new ViewSearchableListBinding(rootView, recyclerView, searchInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
