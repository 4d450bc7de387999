/*
 * Binds a segmented-choice widget: a choice button, a nested actions row, a segmented group, a
 * segment container with its list, and a label. bind resolves these in that order. For the actions
 * row, it passes the found subview to ViewObservationActionsHorizontalBinding.bind, so the widget
 * exposes that row's own typed binding. The outer lookups fail fast on a missing view, and any
 * exception from the nested bind also ends construction.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public final class ViewSegmentedChoiceWidgetBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * A child binding rather than a view; its root is the view found under actions_binding.
   */
  @NonNull
  public final ViewObservationActionsHorizontalBinding actionsBinding;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView label;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SegmentedGroup segmentedGroup;

  private ViewSegmentedChoiceWidgetBinding(@NonNull View rootView, @NonNull Button button,
      @NonNull ViewObservationActionsHorizontalBinding actionsBinding,
      @NonNull SegmentedGroup segmentedGroup, @NonNull LinearLayout layout,
      @NonNull RecyclerView recyclerView, @NonNull TextView label) {
    this.rootView = rootView;
    this.button = button;
    this.actionsBinding = actionsBinding;
    this.segmentedGroup = segmentedGroup;
    this.layout = layout;
    this.recyclerView = recyclerView;
    this.label = label;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSegmentedChoiceWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Field names and IDs differ here: button maps to choice_button, and further down layout and
      // recyclerView map to segment_layout and segment_recycler_view.
      id = R.id.choice_button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.actions_binding;
      View actionsBinding = ViewBindings.findChildViewById(rootView, id);
      if (actionsBinding == null) {
        break missingId;
      }
      // Bound only after its container was found non-null. Any exception from this nested bind
      // propagates out of the method before segmented_group is looked up.
      ViewObservationActionsHorizontalBinding binding_actions_binding =
          ViewObservationActionsHorizontalBinding.bind(actionsBinding);

      id = R.id.segmented_group;
      SegmentedGroup segmentedGroup = ViewBindings.findChildViewById(rootView, id);
      if (segmentedGroup == null) {
        break missingId;
      }

      id = R.id.segment_layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.segment_recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new ViewSegmentedChoiceWidgetBinding(rootView, button, binding_actions_binding,
          segmentedGroup, layout, recyclerView, label);
    }
    // id is only assigned in this method, so reaching here always reports an ID from this widget's
    // own lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
