/*
 * Gives typed access to two Buttons and a status TextView found under a given root view. Only bind
 * is offered, so the caller must supply an already inflated root; the root is kept as a plain View
 * and never cast, and bind throws if first_button, second_button or sync_status_text is missing,
 * checking them in that order.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewSyncCheckBinding implements ViewBinding {
  /**
   * No cast is applied, so any View type works as root as long as the three children are found
   * under it.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final TextView statusText;

  private ViewSyncCheckBinding(@NonNull View rootView, @NonNull Button firstButton,
      @NonNull Button secondButton, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSyncCheckBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.first_button;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.second_button;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.sync_status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new ViewSyncCheckBinding(rootView, firstButton, secondButton, statusText);
    }
    // The message names the first missing id in the order above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
