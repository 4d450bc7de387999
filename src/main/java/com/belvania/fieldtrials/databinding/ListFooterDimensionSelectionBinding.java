/*
 * Holds typed references to the views of the list_footer_dimension_selection layout: a
 * RelativeLayout root with a container, divider, three image buttons, a search field, a separator,
 * a footer layout and a recycler. inflate creates the view tree and passes it to bind. bind looks
 * up each child by id in a fixed order and builds the binding only when all nine are found.
 * Otherwise it stops at the first missing view and reports it by resource name.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_footer_dimension_selection layout.
 */
public final class ListFooterDimensionSelectionBinding implements ViewBinding {

  /**
   * The view passed to bind, kept private and returned by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

   @NonNull
   public final RelativeLayout container;

   @NonNull
   public final View divider;

   @NonNull
   public final ImageButton deleteButton;

   @NonNull
   public final ImageButton editButton;

   @NonNull
   public final ImageButton moreButton;

   @NonNull
   public final MaterialEditText searchEditText;

   @NonNull
   public final View separator;

   @NonNull
   public final RelativeLayout footerLayout;

   @NonNull
   public final RecyclerView dimensionRecycler;

  private ListFooterDimensionSelectionBinding(
      @NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container,
      @NonNull View divider,
      @NonNull ImageButton deleteButton,
      @NonNull ImageButton editButton,
      @NonNull ImageButton moreButton,
      @NonNull MaterialEditText searchEditText,
      @NonNull View separator,
      @NonNull RelativeLayout footerLayout,
      @NonNull RecyclerView dimensionRecycler) {
    this.rootView = rootView;
    this.container = container;
    this.divider = divider;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.moreButton = moreButton;
    this.searchEditText = searchEditText;
    this.separator = separator;
    this.footerLayout = footerLayout;
    this.dimensionRecycler = dimensionRecycler;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListFooterDimensionSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListFooterDimensionSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root, not the parent, is returned; the manual addView
    // that follows needs a non-null parent.
    View root = inflater.inflate(R.layout.list_footer_dimension_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListFooterDimensionSelectionBinding bind(@NonNull View rootView) {
      // Updated before every lookup so that, after a break, it still holds the id of the view that
      // was not found.
      int id;
      // A break leaves this labeled block, skips the constructor and falls through to the error
      // below; only a complete set of views returns.
      missingId: {
        id = R.id.container;
        // A null result means no child carries the id. Because the result is assigned to a typed
        // variable, a view of another class throws ClassCastException instead of breaking.
        RelativeLayout container = ViewBindings.findChildViewById(rootView, id);
        if (container == null) {
          break missingId;
        }

        id = R.id.divider;
        View divider = ViewBindings.findChildViewById(rootView, id);
        if (divider == null) {
          break missingId;
        }

        id = R.id.deleteButton;
        ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
        if (deleteButton == null) {
          break missingId;
        }

        id = R.id.editButton;
        ImageButton editButton = ViewBindings.findChildViewById(rootView, id);
        if (editButton == null) {
          break missingId;
        }

        id = R.id.moreButton;
        ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
        if (moreButton == null) {
          break missingId;
        }

        id = R.id.searchEditText;
        MaterialEditText searchEditText = ViewBindings.findChildViewById(rootView, id);
        if (searchEditText == null) {
          break missingId;
        }

        id = R.id.separator;
        View separator = ViewBindings.findChildViewById(rootView, id);
        if (separator == null) {
          break missingId;
        }

        id = R.id.footerLayout;
        RelativeLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
        if (footerLayout == null) {
          break missingId;
        }

        id = R.id.dimensionRecycler;
        RecyclerView dimensionRecycler = ViewBindings.findChildViewById(rootView, id);
        if (dimensionRecycler == null) {
          break missingId;
        }

        // The root cast requires the layout's top view to be a RelativeLayout.
        return new ListFooterDimensionSelectionBinding((RelativeLayout) rootView, container,
            divider, deleteButton, editButton, moreButton, searchEditText, separator, footerLayout,
            dimensionRecycler);
      }
      // getResourceName gives the package:type/entry form. For example, if divider were the first
      // missing view, the message would end with id/divider.
      String missingId = rootView.getResources().getResourceName(id);
      // The lookup order above decides which id is reported when several views are absent.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
