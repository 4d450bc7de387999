/*
 * Binds an existing view that contains a RecyclerView of choices, a clear button, an EditText, a
 * LinearLayout container and a hint text. bind finds the five children in a fixed order and stops
 * at the first missing one with a NullPointerException naming it. When all five are found, it
 * builds the binding around the uncast root. No inflate is offered, so the caller provides the
 * view.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditChoiceBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView choiceList;

  /**
   * Looked up by choice_clear_button, so this field's name does not match its id.
   */
  @NonNull
  public final ImageButton clearButton;

  @NonNull
  public final EditText inputText;

  @NonNull
  public final LinearLayout inputContainer;

  @NonNull
  public final TextView hintText;

  private ViewObservationEditChoiceBinding(@NonNull View rootView,
      @NonNull RecyclerView choiceList, @NonNull ImageButton clearButton,
      @NonNull EditText inputText, @NonNull LinearLayout inputContainer,
      @NonNull TextView hintText) {
    this.rootView = rootView;
    this.choiceList = choiceList;
    this.clearButton = clearButton;
    this.inputText = inputText;
    this.inputContainer = inputContainer;
    this.hintText = hintText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditChoiceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // For example, if choice_list and choice_clear_button resolve but input_text does not, id is
    // R.id.input_text when control reaches the message code, and input_container and hint_text are
    // never searched.
    missingId: {
      id = R.id.choice_list;
      RecyclerView choiceList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (choiceList == null) {
        break missingId;
      }

      id = R.id.choice_clear_button;
      ImageButton clearButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.input_text;
      EditText inputText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.input_container;
      LinearLayout inputContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The root is kept as a plain View with no
      // cast.
      return new ViewObservationEditChoiceBinding(rootView, choiceList, clearButton, inputText,
          inputContainer, hintText);
    }
    // getResourceName gives the id's full resource name, so the message reads as the layout's id
    // rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
