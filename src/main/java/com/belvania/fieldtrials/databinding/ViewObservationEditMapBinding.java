/*
 * Binds an existing view that holds an action Button, an AppBarView, address and title TextViews,
 * a Google Maps MapView and a footer TextView. bind looks the six children up in a fixed order and
 * builds the binding only when every one is found. The first missing child aborts with a
 * NullPointerException naming its id. The root is kept as an uncast View, and the class offers no
 * inflate.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

public final class ViewObservationEditMapBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final TextView addressText;

  /**
   * Looked up by the heading_text id, not by an id matching the field name.
   */
  @NonNull
  public final TextView titleText;

  /**
   * bind only locates this MapView and stores it. The binding does nothing else with it.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView footerText;

  private ViewObservationEditMapBinding(@NonNull View rootView, @NonNull Button actionButton,
      @NonNull AppBarView appBar, @NonNull TextView addressText, @NonNull TextView titleText,
      @NonNull MapView mapView, @NonNull TextView footerText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.appBar = appBar;
    this.addressText = addressText;
    this.titleText = titleText;
    this.mapView = mapView;
    this.footerText = footerText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditMapBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // A break leaves id at the failed lookup. For example, if action_button, app_bar and
    // address_text resolve but heading_text does not, the message names heading_text, and map_view
    // and footer_text are not searched.
    missingId: {
      id = R.id.action_button;
      Button actionButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.app_bar;
      AppBarView appBar = (AppBarView) ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.address_text;
      TextView addressText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = R.id.heading_text;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.map_view;
      MapView mapView = (MapView) ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.footer_text;
      TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // Reached only after all six lookups return a view, and the root passes through with no
      // cast.
      return new ViewObservationEditMapBinding(rootView, actionButton, appBar, addressText,
          titleText, mapView, footerText);
    }
    // Converts the failed int id into its resource name so the exception states which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
