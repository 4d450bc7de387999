/*
 * Binds the activity_geo layout, an included toolbar and two TextViews for latitude and longitude,
 * to typed fields. inflate builds the view tree and passes it to bind. bind resolves the toolbar
 * first, then each text view, and throws a NullPointerException naming the first absent child.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvania.fieldtrials.R;

public final class ActivityGeoBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView latitudeText;

  public final TextView longitudeText;

  public final IncToolbarBinding toolbar;

  private ActivityGeoBinding(LinearLayout rootView, TextView latitudeText, TextView longitudeText,
      IncToolbarBinding toolbar) {
    this.rootView = rootView;
    this.latitudeText = latitudeText;
    this.longitudeText = longitudeText;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityGeoBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityGeoBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true adds the view explicitly and needs a non-null parent. Passing parent
    // with attach set to false only supplies layout params.
    View root = inflater.inflate(R.layout.activity_geo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityGeoBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296375;
    View toolbar = ViewBindings.findChildViewById(rootView, 2131296375);
    if (toolbar != null) {
      // The toolbar view is wrapped in IncToolbarBinding so its children are reached through a
      // nested binding.
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);
      id = 2131296378;
      TextView latitudeText = (TextView) ViewBindings.findChildViewById(rootView, 2131296378);
      if (latitudeText != null) {
        // If latitudeText was found but longitudeText is absent, id now holds the longitude id, so
        // that is the resource named in the exception.
        id = 2131297187;
        TextView longitudeText = (TextView) ViewBindings.findChildViewById(rootView, 2131297187);
        if (longitudeText != null) {
          // The root is cast to LinearLayout, which throws ClassCastException if the layout's top
          // element differs.
          return new ActivityGeoBinding((LinearLayout) rootView, latitudeText, longitudeText,
              binding_toolbar);
        }
      }
    }
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
