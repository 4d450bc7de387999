/*
 * The Android layout for the site selection screen. It inflates the list layout and forwards
 * search text, the exclude-done switch, the main action button and date picker results to a
 * SiteSelectionPresenter, and it redraws when the presenter calls render. The list itself is a
 * Compose view filled by composeSiteSelectionList, while the filter row and action buttons are
 * shown or hidden from flags on the VisitListModel. setPresenter must come before the first text
 * change in the search box.
 */
package siteselection;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.visits.VisitListModel;

import java.util.Date;
import java.util.Locale;

import observation.DateFilterController;

public class SiteSelectionView extends ConstraintLayout {

  /**
   * The optional controls that render shows or hides together; the alternate action button is held
   * only in this array.
   */
  private final View[] allViews;
  private final DateFilterController datePicker;
  private SiteSelectionPresenter presenter;
  private final EditText searchInput;
  private final View excludeDoneRow;
  private final SwitchCompat excludeDoneSwitch;
  private final TextView excludeDoneLabel;
  private final Button actionButton;
  private final ComposeView siteList;

  public SiteSelectionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.v_site_selection_list, this);
    setFocusableInTouchMode(true);
    setFocusable(true);

    searchInput = findViewById(R.id.searchSite);
    excludeDoneRow = findViewById(R.id.excludeDoneRow);
    excludeDoneSwitch = findViewById(R.id.excludeDone);
    excludeDoneLabel = findViewById(R.id.excludeDoneLabel);
    actionButton = findViewById(R.id.mainActionButton);
    View alternateActionButton = findViewById(R.id.alternateActionButton);
    siteList = findViewById(R.id.siteList);
    allViews =
        new View[] {excludeDoneRow, excludeDoneSwitch, excludeDoneLabel, actionButton, alternateActionButton};

    searchInput.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            // Fires on every edit and also on render's own setText; the presenter drops text that
            // hasn't changed.
            presenter.search(s.toString());
          }
        });

    excludeDoneSwitch.setOnCheckedChangeListener(this::onExcludeDoneToggled);
    actionButton.setOnClickListener(this::onNavigateClicked);

    // A picked date and a cleared picker both reach confirmDate, the latter as null, which
    // saveVisitDate treats as opening the visit without saving a date.
    datePicker =
        new DateFilterController(
            this,
            this::onDatePicked,
            this::onDateCleared);
  }

  /**
   * This listener, like the other non-text ones, skips events while no presenter is set.
   */
  private void onExcludeDoneToggled(CompoundButton buttonView, boolean isChecked) {
    if (presenter != null) {
      presenter.setExcludeDone(isChecked);
    }
  }

  private void onNavigateClicked(View v) {
    if (presenter != null) {
      presenter.onNavigate();
    }
  }

  private void onDatePicked(Date date) {
    if (presenter != null) {
      presenter.confirmDate(date);
    }
  }

  private void onDateCleared() {
    if (presenter != null) {
      presenter.confirmDate(null);
    }
  }

  public void setPresenter(SiteSelectionPresenter presenter) {
    this.presenter = presenter;
  }

  /**
   * Joins three string resources with blank lines between them. Only the positive button runs
   * confirmAction; cancel just closes the dialog.
   */
  void showDeleteConfirmation(Runnable confirmAction) {
    new AlertDialog.Builder(getContext())
        .setTitle(R.string.delete_visit_title)
        .setMessage(
            String.format(
                Locale.getDefault(),
                "%s\n\n%s\n\n%s",
                getContext().getString(R.string.tag_situtation_message),
                getContext().getString(R.string.deleted_visit_message),
                getContext().getString(R.string.did_you_mean_to_delete)))
        .setPositiveButton(R.string.delete, (dialog, which) -> confirmAction.run())
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Opens the picker at the given date, which is null when the visit has none, with a title and
   * cancelable.
   */
  public void showDatePicker(Date date) {
    datePicker.show(
        date,
        picker -> {
          picker.setTitle(R.string.choose_a_date_message);
          picker.setCancelable(true);
        });
  }

  /**
   * Recomposes the list, then updates the controls. With neither extras nor export, every optional
   * control is hidden. Otherwise all are shown first, then the exclude-done row, switch and label
   * follow hasExtras. The main action button becomes INVISIBLE rather than GONE when export is
   * unavailable, so it keeps its space.
   */
  public void render(VisitListModel siteList, boolean excludeDone, String searchQuery) {
    SiteSelectionListKt.composeSiteSelectionList(this.siteList, siteList, presenter);
    ViewUtils.setVisible(this.searchInput, siteList.lastHasDetails());
    if (!siteList.hasExtras() && !siteList.canExport()) {
      for (View view : allViews) {
        view.setVisibility(View.GONE);
      }
    } else {
      for (View view : allViews) {
        view.setVisibility(View.VISIBLE);
      }

      ViewUtils.setVisible(excludeDoneRow, siteList.hasExtras());
      ViewUtils.setVisible(excludeDoneSwitch, siteList.hasExtras());
      ViewUtils.setVisible(excludeDoneLabel, siteList.hasExtras());

      if (siteList.canExport()) {
        actionButton.setVisibility(VISIBLE);
      } else {
        actionButton.setVisibility(INVISIBLE);
      }
    }
    // Sets the switch and text only when they differ. Any listener event this triggers carries the
    // presenter's current value, which the presenter then drops as unchanged.
    if (excludeDone != excludeDoneSwitch.isChecked()) {
      excludeDoneSwitch.setChecked(excludeDone);
    }
    if (!searchQuery.equals(searchInput.getText().toString())) {
      searchInput.setText(searchQuery);
    }
  }
}
