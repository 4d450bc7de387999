/*
 * Multi-line free-text field that delegates all text handling to ObservationEditTextViewHolder;
 * this view only inflates the layout and fixes the input type.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;

public class ObservationEditTextMultilineView extends LinearLayout implements ObservationEditWidget {

  private ObservationEditTextViewHolder helper;

  public ObservationEditTextMultilineView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Full width and as tall as its content, with children laid out horizontally.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setOrientation(HORIZONTAL);
    inflate(context, R.layout.view_observation_edit_text_multiline, this);

    helper = new ObservationEditTextViewHolder(this);
  }

  @Override
  public void attach(@NonNull ObservationEditPresenter presenter) {
    helper.attach(presenter);
  }

  @Override
  public void update(ObservationEdit edit) {
    // The same input type is passed on every update, so the helper applies it only on the first
    // one.
    helper.update(edit, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
  }

  @Override
  public void focus(GeoJSONPoint location) {
    helper.focus();
  }

  @Override
  public void onRemove() {
    // Delegates to the helper, which blurs the text field.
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
}
