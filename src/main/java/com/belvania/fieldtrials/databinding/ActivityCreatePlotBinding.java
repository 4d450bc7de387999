/*
 * Binds the activity_create_plot layout to typed fields: an included toolbar, a MaterialEditText,
 * a title TextView, a save button and a MaterialBestSpinner. inflate builds the view tree and
 * passes it to bind. bind looks the children up in a fixed nested order, advancing id before each
 * lookup so that the first absent child is named in the NullPointerException. Callers read the
 * public fields after bind returns.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner;

public final class ActivityCreatePlotBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialEditText plotNameInput;

  public final Button saveButton;

  public final MaterialBestSpinner plotSpinner;

  public final IncToolbarBinding toolbar;

  public final TextView titleView;

  private ActivityCreatePlotBinding(LinearLayout rootView, MaterialEditText plotNameInput,
      Button saveButton, MaterialBestSpinner plotSpinner, IncToolbarBinding toolbar,
      TextView titleView) {
    this.rootView = rootView;
    this.plotNameInput = plotNameInput;
    this.saveButton = saveButton;
    this.plotSpinner = plotSpinner;
    this.toolbar = toolbar;
    this.titleView = titleView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityCreatePlotBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityCreatePlotBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater borrows parent's layout params without attaching. attachToParent true then adds
    // the view explicitly, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_create_plot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCreatePlotBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296375;
    View toolbar = ViewBindings.findChildViewById(rootView, 2131296375);
    if (toolbar != null) {
      // The toolbar is bound before any other child is checked, so an exception from
      // IncToolbarBinding.bind precedes any later missing-view report.
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);
      id = 2131296842;
      MaterialEditText plotNameInput = (MaterialEditText) ViewBindings.findChildViewById(rootView, 2131296842);
      if (plotNameInput != null) {
        id = 2131296953;
        // The title is looked up before the save button and spinner, so the lookup order (toolbar,
        // input, title, button, spinner) differs from the constructor's parameter order. Keep this
        // in mind when matching arguments.
        TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, 2131296953);
        if (titleView != null) {
          id = 2131297008;
          Button saveButton = (Button) ViewBindings.findChildViewById(rootView, 2131297008);
          if (saveButton != null) {
            id = 2131297095;
            // The cast assumes the view at this id is a MaterialBestSpinner and throws
            // ClassCastException otherwise.
            MaterialBestSpinner plotSpinner = (MaterialBestSpinner) ViewBindings.findChildViewById(rootView, 2131297095);
            if (plotSpinner != null) {
              return new ActivityCreatePlotBinding((LinearLayout) rootView, plotNameInput,
                  saveButton, plotSpinner, binding_toolbar, titleView);
            }
          }
        }
      }
    }
    // This is reached only when a lookup returned null. For example, a missing spinner leaves id
    // at the spinner's value, and that is the resource named.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
