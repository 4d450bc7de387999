/*
 * Single-line text or number field whose keyboard type follows the edit's type, with text handling
 * delegated to ObservationEditTextViewHolder. It also listens for the keyboard's next action, so
 * pressing next moves on the same way as the next button.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;

public class ObservationEditTextView extends LinearLayout implements ObservationEditWidget, TextView.OnEditorActionListener {

  private final ObservationEditTextViewHolder helper;

  public ObservationEditTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setOrientation(HORIZONTAL);
    inflate(context, R.layout.view_observation_edit_text, this);

    helper = new ObservationEditTextViewHolder(this);
    // Registering this view as the editor-action listener routes the keyboard's next key through
    // onEditorAction.
    helper.value.setOnEditorActionListener(this);
  }

  @Override
  public void attach(@NonNull ObservationEditPresenter presenter) {
    helper.attach(presenter);
  }

  @Override
  public void update(ObservationEdit edit) {
    // Edit types other than the three listed leave type at 0. The helper still applies it once,
    // since its previous type starts at -1.
    int type = 0;
    switch (edit.editType()) {
      case TEXT:
        type = InputType.TYPE_CLASS_TEXT;
        break;
      case INTEGER:
        // The signed flag lets the keyboard offer a minus key. DECIMAL also allows a decimal
        // point, and the helper then widens the accepted characters to include a comma.
        type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        break;
      case DECIMAL:
        type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        break;
      default:
        break;
    }
    helper.update(edit, type);
  }

  @Override
  public void focus(GeoJSONPoint location) {
    helper.focus();
  }

  @Override
  public void onRemove() {
    helper.onRemove();
  }

  @Override
  public ImageButton showHelp() {
    return helper.showHelp;
  }

  @Override
  public ImageButton confirmButton() {
    return null;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returning true consumes the next action, so the keyboard's own focus move does not also run;
    // any other action is left to default handling.
    if (actionId == EditorInfo.IME_ACTION_NEXT) {
      helper.onNext();
      return true;
    }
    return false;
  }

}
