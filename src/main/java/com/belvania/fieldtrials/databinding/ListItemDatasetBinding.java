/*
 * Binds the list_item_dataset row: a RelativeLayout root with label, value, unit and note text
 * views. inflate hands the new view to bind, which fetches the four children by id in that order.
 * bind returns a binding only if all four exist and throws for the first one missing.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_item_dataset layout.
 */
public final class ListItemDatasetBinding implements ViewBinding {

  @NonNull
  private final RelativeLayout rootView;

   @NonNull
   public final TextView labelText;

   @NonNull
   public final TextView valueText;

   @NonNull
   public final TextView unitText;

   @NonNull
   public final TextView noteText;

  private ListItemDatasetBinding(
      @NonNull RelativeLayout rootView,
      @NonNull TextView labelText,
      @NonNull TextView valueText,
      @NonNull TextView unitText,
      @NonNull TextView noteText) {
    this.rootView = rootView;
    this.labelText = labelText;
    this.valueText = valueText;
    this.unitText = unitText;
    this.noteText = noteText;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemDatasetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without parent layout params and leaves the row detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDatasetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, so parent must not be null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.list_item_dataset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemDatasetBinding bind(@NonNull View rootView) {
      // Set before each lookup so that a break leaves the missing view's id here.
      int id;
      missingId: {
        id = R.id.labelText;
        // A child of another type than TextView throws ClassCastException on this assignment.
        TextView labelText = ViewBindings.findChildViewById(rootView, id);
        if (labelText == null) {
          break missingId;
        }

        id = R.id.valueText;
        TextView valueText = ViewBindings.findChildViewById(rootView, id);
        if (valueText == null) {
          break missingId;
        }

        id = R.id.unitText;
        TextView unitText = ViewBindings.findChildViewById(rootView, id);
        if (unitText == null) {
          break missingId;
        }

        id = R.id.noteText;
        TextView noteText = ViewBindings.findChildViewById(rootView, id);
        if (noteText == null) {
          break missingId;
        }

        // The root must be a RelativeLayout, or this cast fails.
        return new ListItemDatasetBinding((RelativeLayout) rootView, labelText, valueText, unitText,
            noteText);
      }
      // Turns the numeric id into its resource name so the exception says which view the layout
      // lacks, for example the note text if only that one is absent.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
