/*
 * Wraps an already-inflated root and exposes its checkbox and MaterialDatePicker. bind looks each
 * one up by id in order and throws a NullPointerException naming the first id it does not find.
 * There is no inflate method, so the caller inflates the layout.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.MaterialDatePicker;

public final class ViewMmDateWidgetBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final MaterialDatePicker datePicker;

  private ViewMmDateWidgetBinding(@NonNull View rootView, @NonNull CheckBox checkBox,
      @NonNull MaterialDatePicker datePicker) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.datePicker = datePicker;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmDateWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it names the view that was
      // missing.
      id = R.id.checkBox;
      CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.datePicker;
      // The view must be this app's MaterialDatePicker or a subclass, or the cast throws
      // ClassCastException.
      MaterialDatePicker datePicker = (MaterialDatePicker) ViewBindings.findChildViewById(rootView, id);
      if (datePicker == null) {
        break missingId;
      }

      return new ViewMmDateWidgetBinding(rootView, checkBox, datePicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
