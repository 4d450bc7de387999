/*
 * Binds the feedback layout: a LinearLayout root whose three required children, an AppBarView, an
 * EditText and an AppCompatButton, are kept in final fields. Both inflate overloads end in bind,
 * which finds each child by id and either builds the binding or throws a NullPointerException
 * naming the first id not found.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

public final class ViewFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final EditText message;

  @NonNull
  public final AppCompatButton send;

  private ViewFeedbackBinding(@NonNull LinearLayout rootView, @NonNull AppBarView appBar,
      @NonNull EditText message, @NonNull AppCompatButton send) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.message = message;
    this.send = send;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root, which bind needs, while parent
    // still supplies layout params; with attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.view_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFeedbackBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with that view's id left in `id`.
    int id;
    missingId: {
      // Ids are checked in this order, so only the first absent one is reported: if message and
      // send are both missing, id holds R.id.message at the break.
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.message;
      EditText message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      // A root other than a LinearLayout throws ClassCastException here, after all children were
      // found.
      return new ViewFeedbackBinding((LinearLayout) rootView, appBar, message, send);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
