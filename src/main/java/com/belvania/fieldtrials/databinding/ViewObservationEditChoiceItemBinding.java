/*
 * Binds a ConstraintLayout row that holds a RadioButton, a label TextView, a CardView and an
 * ImageView. Either inflate overload ends in bind, which finds these four children in order, then
 * casts the root to ConstraintLayout and builds the binding. A missing child stops bind with a
 * NullPointerException naming that id, so a constructed binding always has all four views.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditChoiceItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView iconView;

  /**
   * Private so that only bind, after checking each lookup, can create an instance.
   */
  private ViewObservationEditChoiceItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton radioButton, @NonNull TextView labelText, @NonNull CardView cardView,
      @NonNull ImageView iconView) {
    this.rootView = rootView;
    this.radioButton = radioButton;
    this.labelText = labelText;
    this.cardView = cardView;
    this.iconView = iconView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditChoiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewObservationEditChoiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the row parent-derived layout params.
    // Attaching happens only below, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_observation_edit_choice_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewObservationEditChoiceItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Lookups run radio_button, label_text, card_view, then icon_view. If card_view is missing, id
    // holds R.id.card_view when the block is left, and icon_view is not searched.
    missingId: {
      id = R.id.radio_button;
      RadioButton radioButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.label_text;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.icon_view;
      ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      // The root is cast last, so a root that is not a ConstraintLayout throws ClassCastException
      // only after all four children are found.
      return new ViewObservationEditChoiceItemBinding((ConstraintLayout) rootView, radioButton,
          labelText, cardView, iconView);
    }
    // The failed id is converted into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
