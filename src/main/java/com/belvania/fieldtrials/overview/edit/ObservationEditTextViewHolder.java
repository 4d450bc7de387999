/*
 * Shared logic for the text-based edit widgets: it ties a title, a hint and an editable value to a
 * presenter. update copies the edit's value into the field with the change watcher detached, so
 * only user typing reaches presenter.updateInputValue. attach must run before edits are reported,
 * since the watcher does nothing while the presenter is null.
 */
package com.belvania.fieldtrials.overview.edit;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.utils.ViewUtils;

class ObservationEditTextViewHolder {

  final EditText value;
  final TextView hint;
  final ImageButton showHelp;

  private ObservationEditPresenter presenter;
  /**
   * -1 matches no real input type, so the first update always applies one.
   */
  private int prevInputType = -1;

  ObservationEditTextViewHolder(View view) {
    value = view.findViewById(R.id.value);
    hint = view.findViewById(R.id.hint);
    showHelp = view.findViewById(R.id.show_help);

    view.findViewById(R.id.next).setOnClickListener((v) -> onNext());
  }

  void attach(@NonNull ObservationEditPresenter presenter) {
    this.presenter = presenter;
  }

  void onNext() {
    // The field is blurred even when no presenter is set; focus only moves on when there is one.
    onRemove();
    if(presenter == null) return;
    presenter.focusNext();
  }

  void update(ObservationEdit edit, int inputType) {
    hint.setText(edit.title());
    value.setHint(edit.title());
    // Detaching the watcher first keeps the programmatic text changes below from being sent back
    // to the presenter as user input.
    value.removeTextChangedListener(onValueChanged);

    // The input type is only set when it differs from the one applied last time.
    if (prevInputType != inputType) {
      prevInputType = inputType;
      value.setInputType(inputType);
      if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) > 0) {
        // Accepts digits, minus, dot and comma, so either decimal separator can be typed.
        value.setKeyListener(DigitsKeyListener.getInstance("-0123456789.,"));
      }
    }

    String inputValue = edit.inputValue();
    // Text is only replaced when it differs, so an update that echoes what the user just typed
    // leaves the field untouched. A null value leaves the field empty.
    if (!value.getText().toString().equals(inputValue)) {
      value.setText("");
      inputValue = edit.inputValue();
      if (inputValue != null) {
        value.append(inputValue);
      }
    }

    value.addTextChangedListener(onValueChanged);
  }

  void focus() {
    ViewUtils.focusWithKeyboard(value);
  }

  void onRemove() {
    ViewUtils.blurWithKeyboard(value);
  }

  private final TextWatcher onValueChanged = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      if(presenter == null) return;
      // Sends the whole current text on every change, not just the changed range.
      presenter.updateInputValue(value.getText().toString());
    }
  };
}
