/*
 * Holds view-binding references for the fragment_sync layout, whose root is a ScrollView holding a
 * button, an image, a progress bar, a SyncProgressView and three text views. inflate builds the
 * view and hands it to bind. bind looks up each child by resource ID in a fixed order, then either
 * returns a binding holding all seven or throws, naming the first ID it could not find.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.SyncProgressView;

public final class FragmentSyncBinding implements ViewBinding {
  private final ScrollView rootView;

  public final MaterialButton button;

  public final ImageView image;

  public final ProgressBar progressBar;

  public final SyncProgressView progressView;

  public final TextView statusText;

  public final TextView detailText;

  public final TextView hintText;

  /**
   * Private, so bind is the only way to get an instance, and bind has already checked every field
   * for null.
   */
  private FragmentSyncBinding(ScrollView rootView, MaterialButton button,
      ImageView image, ProgressBar progressBar,
      SyncProgressView progressView, TextView statusText,
      TextView detailText, TextView hintText) {
    this.rootView = rootView;
    this.button = button;
    this.image = image;
    this.progressBar = progressBar;
    this.progressView = progressView;
    this.statusText = statusText;
    this.detailText = detailText;
    this.hintText = hintText;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static FragmentSyncBinding inflate(LayoutInflater inflater) {
    // Without a parent, the root is returned unattached.
    return inflate(inflater, null, false);
  }

  public static FragmentSyncBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false gives the root the parent's layout parameters without adding
    // it; the addView below does the attaching, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentSyncBinding bind(View rootView) {
    // On a missing view, id holds the resource ID that was not found.
    int id;
    // A break jumps past the return to the throw, with id still set to the lookup that failed; if
    // the image is absent, for example, id stays 2131296713 and the message names that resource.
    missingId: {
      id = 2131296417;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = 2131296713;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = 2131296977;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = 2131297136;
      SyncProgressView progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = 2131297204;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = 2131297205;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = 2131297207;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's top view is not a ScrollView.
      return new FragmentSyncBinding((ScrollView) rootView, button, image, progressBar,
          progressView, statusText, detailText, hintText);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
