/*
 * Binds the fragment_sync_message layout, a ScrollView root holding a button, a title text and a
 * message text. bind resolves the three children by resource ID in order. It builds the binding
 * only if all three are present, and otherwise reports the first missing ID.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belvania.fieldtrials.R;

public final class FragmentSyncMessageBinding implements ViewBinding {
  private final ScrollView rootView;

  public final MaterialButton button;

  public final TextView titleText;

  public final TextView messageText;

  /**
   * Only bind calls this, so every field it receives has passed a null check.
   */
  private FragmentSyncMessageBinding(ScrollView rootView, MaterialButton button,
      TextView titleText, TextView messageText) {
    this.rootView = rootView;
    this.button = button;
    this.titleText = titleText;
    this.messageText = messageText;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static FragmentSyncMessageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentSyncMessageBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens through addView, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sync_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentSyncMessageBinding bind(View rootView) {
    // On a missing view, id holds the resource ID that was not found.
    int id;
    // The checks stop at the first missing child, so a layout lacking both the title and the
    // message texts reports only the title's ID, 2131297206.
    missingId: {
      id = 2131296417;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = 2131297206;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131297207;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a ScrollView.
      return new FragmentSyncMessageBinding((ScrollView) rootView, button, titleText, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
