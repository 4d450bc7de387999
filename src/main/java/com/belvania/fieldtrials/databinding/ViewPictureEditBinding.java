/*
 * Holds direct references to the ten required child views of a picture-edit screen, so callers
 * avoid repeated lookups. The only way to build one is bind. It takes a root that was already
 * inflated, resolves each child by ID in a fixed order and fails fast on the first one that is
 * absent. The resulting object never changes, and getRoot hands back the same root it was bound
 * to.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

public final class ViewPictureEditBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final Button button;

  @NonNull
  public final AppCompatButton confirmButton;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so bind is the only entry point. Parameters follow the lookup order in bind, not the
   * field declaration order, so a new view must be added to both consistently.
   */
  private ViewPictureEditBinding(@NonNull View rootView, @NonNull LinearLayout layout,
      @NonNull Button button, @NonNull AppBarView appBar, @NonNull Button actionButton,
      @NonNull View divider, @NonNull RecyclerView recyclerView, @NonNull TextView titleText,
      @NonNull AppCompatButton confirmButton, @NonNull Button deleteButton,
      @NonNull Button saveButton) {
    this.rootView = rootView;
    this.layout = layout;
    this.button = button;
    this.appBar = appBar;
    this.actionButton = actionButton;
    this.divider = divider;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.confirmButton = confirmButton;
    this.deleteButton = deleteButton;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPictureEditBinding bind(@NonNull View rootView) {
    // Always holds the ID of the lookup in progress, so an early exit from the labeled block
    // leaves it naming exactly the view that was not found.
    int id;
    // Each null result breaks out of this labeled block instead of returning. The code after the
    // block runs only when a view is missing, and every lookup after the first failure is skipped.
    missingId: {
      id = R.id.layout;
      // The generic result is cast to LinearLayout on assignment. A view with this ID but a
      // different type therefore raises ClassCastException rather than the missing-view error.
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.action_button;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded, so every field of the new binding is
      // non-null.
      return new ViewPictureEditBinding(rootView, layout, button, appBar, actionButton, divider,
          recyclerView, titleText, confirmButton, deleteButton, saveButton);
    }
    // Example: if layout and button resolve but app_bar does not, id still equals R.id.app_bar, so
    // the message carries the full resource name of app_bar in package:id/app_bar form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
