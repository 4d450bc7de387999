/*
 * Binds a filter section header with three text views, a title, a subtitle and a value, looked up
 * in that order. bind throws a NullPointerException naming the first missing id, and the root is
 * kept as a plain View without a cast.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewFilterSectionBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView titleText;

  /**
   * Found under R.id.tvLabel rather than an id matching this field's name, so the layout must keep
   * that id for the subtitle.
   */
  @NonNull
  public final TextView subtitleText;

  /**
   * Found under R.id.tvValue; the grid plot item bindings use the same tvLabel and tvValue ids for
   * their own fields.
   */
  @NonNull
  public final TextView valueText;

  private ViewFilterSectionBinding(@NonNull View rootView, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull TextView valueText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.valueText = valueText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFilterSectionBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tvLabel;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tvValue;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new ViewFilterSectionBinding(rootView, titleText, subtitleText, valueText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
