/*
 * Wraps an already-inflated root and exposes a seek bar, two text labels and a unit Spinner. bind
 * looks up the four children in a fixed order and throws a NullPointerException naming the first
 * missing id. There is no inflate method, so the caller supplies the inflated root.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.belvania.fieldtrials.R;

public final class ViewMmRangeWidgetBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView maxLabel;

  @NonNull
  public final TextView minLabel;

  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final Spinner unitSpinner;

  /**
   * The parameter order is seekBar, maxLabel, minLabel, unitSpinner, which matches the lookup
   * order in bind. maxLabel and minLabel share the TextView type, so swapping them in a call would
   * still compile.
   */
  private ViewMmRangeWidgetBinding(@NonNull View rootView, @NonNull AppCompatSeekBar seekBar,
      @NonNull TextView maxLabel, @NonNull TextView minLabel,
      @NonNull Spinner unitSpinner) {
    this.rootView = rootView;
    this.maxLabel = maxLabel;
    this.minLabel = minLabel;
    this.seekBar = seekBar;
    this.unitSpinner = unitSpinner;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmRangeWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.seekBar;
      AppCompatSeekBar seekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      // maxLabel is looked up by R.id.maxText and minLabel by R.id.minText, not by ids matching
      // the field names.
      id = R.id.maxText;
      TextView maxLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (maxLabel == null) {
        break missingId;
      }

      id = R.id.minText;
      TextView minLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (minLabel == null) {
        break missingId;
      }

      // This is the same R.id.unit_spinner that the number widget binding looks up.
      id = R.id.unit_spinner;
      Spinner unitSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (unitSpinner == null) {
        break missingId;
      }

      return new ViewMmRangeWidgetBinding(rootView, seekBar, maxLabel, minLabel, unitSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
