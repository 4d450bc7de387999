/*
 * Empty placeholder widget: it ignores the presenter and updates and offers neither a help nor a
 * confirm button.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;

public class ObservationEditUnknownView extends View implements ObservationEditWidget {

  public ObservationEditUnknownView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A height of 0 inside a LinearLayout makes it take no vertical space while still filling the
    // width.
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
  }

  @Override
  public void attach(@NonNull ObservationEditPresenter presenter) {
  }

  @Override
  public void update(ObservationEdit edit) {

  }

  @Override
  public ImageButton showHelp() {
    return null;
  }

  @Override
  public ImageButton confirmButton() {
    return null;
  }
}
