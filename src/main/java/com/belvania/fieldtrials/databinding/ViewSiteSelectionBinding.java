/*
 * Binds a site-selection screen with a selection button, a Compose host, a divider, a toggle row
 * with its text and switch, a search field and a nested section header. Only bind is offered. It
 * resolves the children in that order and turns the header container into a
 * ViewSiteSelectionSectionHeaderBinding. It stops with a NullPointerException naming the first
 * missing ID. The root stays a plain View.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.compose.ui.platform.ComposeView;

import com.belvania.fieldtrials.R;

public final class ViewSiteSelectionBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatButton button;

  /**
   * ComposeView hosts Compose UI inside this view hierarchy; the binding only holds the reference.
   */
  @NonNull
  public final ComposeView composeView;

  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout layout;

  /**
   * Nested binding built from the view carrying section_header_binding.
   */
  @NonNull
  public final ViewSiteSelectionSectionHeaderBinding sectionHeaderBinding;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final SwitchCompat toggle;

  /**
   * Parameter order matches the lookups in bind, not the field order above.
   */
  private ViewSiteSelectionBinding(@NonNull View rootView, @NonNull AppCompatButton button,
      @NonNull ComposeView composeView, @NonNull View divider, @NonNull LinearLayout layout,
      @NonNull TextView titleText, @NonNull SwitchCompat toggle, @NonNull EditText searchInput,
      @NonNull ViewSiteSelectionSectionHeaderBinding sectionHeaderBinding) {
    this.rootView = rootView;
    this.button = button;
    this.composeView = composeView;
    this.divider = divider;
    this.layout = layout;
    this.titleText = titleText;
    this.toggle = toggle;
    this.searchInput = searchInput;
    this.sectionHeaderBinding = sectionHeaderBinding;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSiteSelectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Several fields map to IDs with different names: button to selection_button, divider to
      // selection_divider, layout to toggle_layout and titleText to toggle_text.
      id = R.id.selection_button;
      AppCompatButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.compose_view;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = R.id.selection_divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.toggle_layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.toggle_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toggle;
      SwitchCompat toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.site_search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.section_header_binding;
      // The header is looked up last, so a missing header is only reported once every other child
      // has been found.
      View sectionHeaderBinding = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderBinding == null) {
        break missingId;
      }
      // Any exception from the nested header bind leaves this method directly, skipping the
      // missing-ID message below.
      ViewSiteSelectionSectionHeaderBinding binding_sectionHeaderBinding = ViewSiteSelectionSectionHeaderBinding.bind(sectionHeaderBinding);

      return new ViewSiteSelectionBinding(rootView, button, composeView, divider, layout,
          titleText, toggle, searchInput, binding_sectionHeaderBinding);
    }
    // Example: if every lookup passes up to toggle but site_search_input is absent, id equals
    // R.id.site_search_input and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
