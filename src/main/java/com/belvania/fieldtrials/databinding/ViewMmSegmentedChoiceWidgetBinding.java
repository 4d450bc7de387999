/*
 * Wraps an already-inflated root and exposes a SegmentedGroup and a caption TextView. bind looks
 * the two up by id, segmentedGroup first, and throws a NullPointerException naming the first id
 * not found. There is no inflate method.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public final class ViewMmSegmentedChoiceWidgetBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final SegmentedGroup segmentedGroup;

  /**
   * The parameter order is segmentedGroup then captionText, which differs from the field
   * declaration order. The call in bind follows the parameters.
   */
  private ViewMmSegmentedChoiceWidgetBinding(@NonNull View rootView,
      @NonNull SegmentedGroup segmentedGroup, @NonNull TextView captionText) {
    this.rootView = rootView;
    this.captionText = captionText;
    this.segmentedGroup = segmentedGroup;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmSegmentedChoiceWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.segmentedGroup;
      // The view must be the imported segmented library's SegmentedGroup or a subclass, or the
      // cast throws ClassCastException.
      SegmentedGroup segmentedGroup = (SegmentedGroup) ViewBindings.findChildViewById(rootView, id);
      if (segmentedGroup == null) {
        break missingId;
      }

      id = R.id.captionText;
      TextView captionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      return new ViewMmSegmentedChoiceWidgetBinding(rootView, segmentedGroup, captionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
