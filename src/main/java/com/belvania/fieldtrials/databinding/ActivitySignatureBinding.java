/*
 * Holds direct references to the signature screen's toolbar, its two buttons and its DrawingView.
 * Both inflate overloads load the layout and pass its root to bind. bind looks up each child in
 * turn and either builds the holder or throws NullPointerException naming the first id not found.
 * All references are final and set once.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.measurement.DrawingView;

/**
 * Only bind calls the private constructor, so every instance has all four children.
 */
public final class ActivitySignatureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final Button saveButton;

  /**
   * Built from the view whose id is appBar.
   */
  @NonNull
  public final IncToolbarBinding toolbarBinding;

  /**
   * Filled from the id signatureView.
   */
  @NonNull
  public final DrawingView signatureView;

  private ActivitySignatureBinding(@NonNull LinearLayout rootView,
      @NonNull IncToolbarBinding toolbarBinding, @NonNull Button clearButton,
      @NonNull Button saveButton, @NonNull DrawingView signatureView) {
    this.rootView = rootView;
    this.toolbarBinding = toolbarBinding;
    this.clearButton = clearButton;
    this.saveButton = saveButton;
    this.signatureView = signatureView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignatureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false: the parent only supplies layout params, and a non-null parent is
    // required when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_signature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order appBar, clearButton, saveButton, signatureView. The root is cast to
   * LinearLayout only after all four are found.
   */
  @NonNull
  public static ActivitySignatureBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.appBar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar's own binding is made from the found view before the buttons are looked up.
      IncToolbarBinding toolbarBinding = IncToolbarBinding.bind(toolbar);

      id = R.id.clearButton;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.signatureView;
      DrawingView signatureView = ViewBindings.findChildViewById(rootView, id);
      if (signatureView == null) {
        break missingId;
      }

      return new ActivitySignatureBinding((LinearLayout) rootView, toolbarBinding, clearButton,
          saveButton, signatureView);
    }
    // Turns the numeric id into its package-qualified resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
