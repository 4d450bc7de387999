/*
 * Binds the activity_migration_splash layout, a progress bar, an action button and a message
 * TextView under a ConstraintLayout root. inflate builds the view tree and passes it to bind,
 * which looks up the three children in nested order. Unlike the toolbar-based bindings, there is
 * no included layout to wrap, so the first lookup is the progress bar.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvania.fieldtrials.R;

public final class ActivityMigrationSplashBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final Button actionButton;

  public final ProgressBar progressBar;

  public final TextView messageView;

  private ActivityMigrationSplashBinding(ConstraintLayout rootView, Button actionButton,
      ProgressBar progressBar, TextView messageView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.progressBar = progressBar;
    this.messageView = messageView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityMigrationSplashBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMigrationSplashBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater borrows parent's layout params only. attachToParent true then adds the view
    // explicitly and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_migration_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMigrationSplashBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296976;
    // The lookup order is progress bar, button, message, while the constructor takes the button
    // first. The arguments are matched by name, not by lookup order.
    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, 2131296976);
    if (progressBar != null) {
      id = 2131296994;
      Button actionButton = (Button) ViewBindings.findChildViewById(rootView, 2131296994);
      if (actionButton != null) {
        // id is advanced before each lookup. A missing message view therefore leaves id at the
        // message's value for the exception below.
        id = 2131297118;
        TextView messageView = (TextView) ViewBindings.findChildViewById(rootView, 2131297118);
        if (messageView != null) {
          // The cast throws ClassCastException if the layout's top element is not a
          // ConstraintLayout.
          return new ActivityMigrationSplashBinding((ConstraintLayout) rootView, actionButton,
              progressBar, messageView);
        }
      }
    }
    // This is reached only after some lookup returned null. getResourceName turns the remembered
    // id into its package:type/name form.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
