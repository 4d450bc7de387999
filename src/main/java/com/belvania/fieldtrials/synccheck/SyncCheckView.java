/*
 * A banner view that inflates its own layout, shows a status string and forwards taps on its start
 * and stop buttons to one replaceable Lifecycle listener. Callers either set a Lifecycle directly
 * or use attach, which maps the two buttons onto a presenter's confirm and dismiss calls. update
 * and bind both set the text and decide visibility, one from the model's warning flag and the
 * other from whether the expiry timer has run out.
 */
package com.belvania.fieldtrials.synccheck;

import app.trial2.Lifecycle;
import app.trial2.TrialExpiryTimer;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.utils.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public class SyncCheckView extends LinearLayout {
  /**
   * Null until setListener or attach is called; taps on either button before then do nothing.
   */
  private Lifecycle listener;

  private final TextView statusText;

  public SyncCheckView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setBackgroundColor(ContextCompat.getColor(context, R.color.sync_check_background));
    setGravity(Gravity.CENTER_VERTICAL);

    // Inflation must come before the findViewById lookups below, which rely on the layout
    // providing warning_text, sync_check_start and sync_check_stop.
    inflate(context, R.layout.view_sync_check, this);

    statusText = (TextView)findViewById(R.id.warning_text);

    findViewById(R.id.sync_check_start).setOnClickListener(this::onPrimaryClicked);
    findViewById(R.id.sync_check_stop).setOnClickListener(this::onSecondaryClicked);
  }

  private void onPrimaryClicked(View view) {
    if (listener != null) listener.start();
  }

  private void onSecondaryClicked(View view) {
    if (listener != null) listener.stop();
  }

  public void setListener(Lifecycle listener) {
    this.listener = listener;
  }

  /** The older callers' form (the V1 trial list): the presenter's confirm and dismiss as start and stop. */
  public void attach(SyncCheckPresenter presenter) {
    setListener(new Lifecycle() {
      @Override public void start() { presenter.onConfirmSyncCheck(); }
      @Override public void stop() { presenter.onDismissSyncCheck(); }
    });
  }

  /** The older callers' form of bind: shown while the model warns. */
  public void update(@StringRes int status, SyncCheckModel model) {
    statusText.setText(status);
    ViewUtils.setVisible(this, model.shouldShowWarning());
  }

  public void bind(@StringRes int status, TrialExpiryTimer expiryTimer) {
    statusText.setText(status);
    ViewUtils.setVisible(this, expiryTimer.isExpired());
  }
}
