/*
 * Binds the activity_picture layout, an included toolbar, two buttons and an ImageView, to typed
 * fields. inflate builds the view tree and passes it to bind. bind checks the toolbar, then each
 * button, then the image, advancing id before each lookup so that the first absent child is the
 * one named in the thrown NullPointerException.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvania.fieldtrials.R;

public final class ActivityPictureBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button firstButton;

  public final Button secondButton;

  public final ImageView pictureView;

  public final IncToolbarBinding toolbar;

  private ActivityPictureBinding(LinearLayout rootView, Button firstButton, Button secondButton,
      ImageView pictureView, IncToolbarBinding toolbar) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.pictureView = pictureView;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityPictureBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityPictureBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attach set to false supplies layout params only. attachToParent true
    // then adds the view explicitly and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_picture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityPictureBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296375;
    View toolbar = ViewBindings.findChildViewById(rootView, 2131296375);
    if (toolbar != null) {
      // The toolbar is wrapped in IncToolbarBinding so its children are reached through a nested
      // binding, not a bare View.
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);
      id = 2131296449;
      Button firstButton = (Button) ViewBindings.findChildViewById(rootView, 2131296449);
      if (firstButton != null) {
        id = 2131296646;
        // If firstButton was found but secondButton is not, id now holds the second button's value
        // and the fall-through reports that resource.
        Button secondButton = (Button) ViewBindings.findChildViewById(rootView, 2131296646);
        if (secondButton != null) {
          id = 2131296937;
          ImageView pictureView = (ImageView) ViewBindings.findChildViewById(rootView, 2131296937);
          if (pictureView != null) {
            // The root is cast to LinearLayout, which throws ClassCastException if the layout's
            // top element differs.
            return new ActivityPictureBinding((LinearLayout) rootView, firstButton, secondButton,
                pictureView, binding_toolbar);
          }
        }
      }
    }
    // This is reached only after a null lookup; getResourceName converts the remembered id for the
    // message.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
