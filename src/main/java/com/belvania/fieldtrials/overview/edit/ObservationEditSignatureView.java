/*
 * Lets the user draw a signature and keeps the presenter's bitmap value in step with the drawing.
 * Each change end on the drawing view sends its bitmap to the presenter, and the clear button
 * sends null. update then shows either the stored bitmap or an empty surface. The title overlay
 * and the clear button are never shown together: the title shows while there is no bitmap, and a
 * touch on it hides it and passes that touch on to the drawing.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.widgets.measurement.DrawingView;

public class ObservationEditSignatureView extends ConstraintLayout implements ObservationEditWidget {

  private final ImageButton showHelp;
  private final DrawingView signature;
  private final TextView title;
  private final TextView hint;
  private final ImageButton clear;

  private ObservationEditPresenter presenter;


  public ObservationEditSignatureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    inflate(context, R.layout.view_observation_edit_signature, this);

    hint = findViewById(R.id.hint);
    showHelp = findViewById(R.id.show_help);
    clear = findViewById(R.id.clear);
    clear.setOnClickListener((v) -> onClear());

    signature = findViewById(R.id.signature);
    title = findViewById(R.id.title);
    // The event is forwarded to the drawing view and then returned as unconsumed by the title.
    title.setOnTouchListener((v, event) -> {
      onTitleTouch(event);
      return false;
    });
    findViewById(R.id.next).setOnClickListener((v) -> onNext());
    signature.setOnChangeEnd(this::onChange);
  }

  @Override
  public void attach(@NonNull ObservationEditPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void update(ObservationEdit edit) {
    hint.setText(edit.title());

    @Nullable Bitmap bitmap = edit.bitmapValue();
    ViewUtils.setVisible(title, bitmap == null);
    ViewUtils.setVisible(clear, bitmap != null);

    // A null bitmap resets the drawing surface, so a cleared value also wipes strokes already
    // drawn.
    if (bitmap == null) {
      signature.reset();
    } else {
      signature.loadBitmap(bitmap);
    }
  }

  private void onTitleTouch(MotionEvent event) {
    title.setVisibility(GONE);
    signature.onTouchEvent(event);
  }

  private void onChange() {
    if(presenter == null) return;
    presenter.updateBitmapValue(signature.getBitmap());
  }

  /**
   * Only asks the presenter to clear; the surface itself resets when the next update arrives with
   * a null bitmap.
   */
  void onClear() {
    if(presenter == null) return;
    presenter.updateBitmapValue(null);
  }

  void onConfirm() {
    if(presenter == null) return;
    presenter.confirmEdit(null);
  }

  @Override
  public ImageButton showHelp() {
    return showHelp;
  }

  @Override
  public ImageButton confirmButton() {
    return null;
  }

  void onNext() {
    if(presenter == null) return;
    presenter.focusNext();
  }
}
