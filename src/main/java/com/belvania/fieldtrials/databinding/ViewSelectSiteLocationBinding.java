/*
 * Binds a site-location picker: a toolbar include, a map and a confirm button under a LinearLayout
 * root. Callers either inflate the layout, which then binds it, or call bind on an existing root.
 * The toolbar container found by ID is passed on to IncToolbarBinding.bind so callers get its
 * typed binding. A missing child of this layout raises a NullPointerException naming its ID.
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

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.R;

public final class ViewSelectSiteLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton confirmButton;

  @NonNull
  public final MapView mapView;

  /**
   * A nested binding, not a view; it wraps whatever view carries the app_bar ID.
   */
  @NonNull
  public final IncToolbarBinding toolbarBinding;

  private ViewSelectSiteLocationBinding(@NonNull LinearLayout rootView,
      @NonNull IncToolbarBinding toolbarBinding, @NonNull MapView mapView,
      @NonNull AppCompatButton confirmButton) {
    this.rootView = rootView;
    this.toolbarBinding = toolbarBinding;
    this.mapView = mapView;
    this.confirmButton = confirmButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSelectSiteLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSelectSiteLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the picker root, not the parent, comes back.
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.view_select_site_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSelectSiteLocationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.app_bar;
      View toolbarBinding = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBinding == null) {
        break missingId;
      }
      // Runs right after the null check on the container. If this nested bind throws, the
      // exception propagates and mapView is never looked up.
      IncToolbarBinding binding_toolbarBinding = IncToolbarBinding.bind(toolbarBinding);

      // The map is found under mapView, a camelCase ID unlike the snake_case IDs used here.
      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      return new ViewSelectSiteLocationBinding((LinearLayout) rootView, binding_toolbarBinding,
          mapView, confirmButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
