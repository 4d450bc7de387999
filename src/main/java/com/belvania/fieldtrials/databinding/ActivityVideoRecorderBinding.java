/*
 * Binds the views of a screen laid out in a ConstraintLayout: three image buttons, two text labels
 * and a camera PreviewView. inflate creates the view tree and passes its root to bind, and bind
 * can also be called alone on an existing root. Lookups run in field order, and the first view not
 * found ends them with an exception naming that view's resource id, so a returned binding has
 * every field non-null.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class ActivityVideoRecorderBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageButton firstButton;

  public final ImageButton secondButton;

  public final ImageButton thirdButton;

  public final TextView firstLabel;

  public final TextView secondLabel;

  public final PreviewView previewView;

  private ActivityVideoRecorderBinding(ConstraintLayout rootView,
      ImageButton firstButton, ImageButton secondButton,
      ImageButton thirdButton, TextView firstLabel,
      TextView secondLabel, PreviewView previewView) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.previewView = previewView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityVideoRecorderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityVideoRecorderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root pointing at the inflated ConstraintLayout,
    // which bind casts, and the parent, if given, only supplies layout params until addView
    // attaches it. With attachToParent true the parent must not be null.
    View root = inflater.inflate(2131492909, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityVideoRecorderBinding bind(View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id left at that lookup's value, which skips
    // the later lookups and the constructor.
    missingId: {
      id = 2131296440;
      ImageButton firstButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = 2131296441;
      ImageButton secondButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = 2131296442;
      ImageButton thirdButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = 2131296717;
      TextView firstLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = 2131296861;
      TextView secondLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = 2131296973;
      PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // This is reached only when all six lookups returned a view. The root cast throws
      // ClassCastException if the layout's root is not a ConstraintLayout.
      return new ActivityVideoRecorderBinding((ConstraintLayout) rootView, firstButton,
          secondButton, thirdButton, firstLabel, secondLabel, previewView);
    }
    // Example: if the preview view is absent, the five earlier lookups succeed, id holds the last
    // id tried, and the message carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
