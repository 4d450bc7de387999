/*
 * Builds the site creation form from an inflated layout and forwards every user edit to a
 * SiteLocationPresenter, which updates the shared FormViewModel and calls render back. Each
 * spinner forwards only its new index, focusing the coordinates field opens the map screen, and
 * the save button asks for a site check. render copies the whole model into the widgets, so
 * setPresenter must run before any input arrives.
 */
package app.location.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.R;

import com.belvania.fieldtrials.utils.ViewUtils;

import app.trial.FormViewModel;

import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

import java.util.Locale;

import kotlin.Pair;

public class LocationFormView extends FrameLayout {
    private final EditText coordinatesInput;
    private final View coordinatesRow;
    private final TextView coordinatesLabel;
    private final SelectionOptionSpinner firstSpinner;
    private final View firstSpinnerRow;
    private final SelectionOptionSpinner fourthSpinner;
    private final TextView fourthSpinnerLabel;
    private final Button submitButton;
    private final SelectionOptionSpinner secondSpinner;
    private final View secondSpinnerRow;
    private final SelectionOptionSpinner thirdSpinner;
    private final View thirdSpinnerRow;
    private final TextView thirdSpinnerLabel;
    private final TextView nameErrorLabel;
    private final EditText nameInput;
    /**
     * These widgets are disabled together while the model reports a submission in progress. The
     * save button is among them, so it cannot be pressed again during a save.
     */
    private final View[] editableViews;
    private SiteLocationPresenter presenter;
    /**
     * Sends the whole name text to the presenter on each change. It is attached only inside
     * render, so name edits are reported only after the first render.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            getPresenter(LocationFormView.this).setTrialName(editable.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    };

    public LocationFormView(Context context,  AttributeSet attributeSet) {
        super(context, attributeSet);
        View.inflate(context, R.layout.view_create_site, this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_site);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        this.nameInput = (EditText) findViewById(R.id.name);
        this.nameErrorLabel = (TextView) findViewById(R.id.name_error);
        this.coordinatesRow = findViewById(R.id.location_container);
        this.coordinatesInput = (EditText) findViewById(R.id.location);
        this.coordinatesLabel = (TextView) findViewById(R.id.location_error);
        this.firstSpinnerRow = findViewById(R.id.partner_container);
        this.firstSpinner = (SelectionOptionSpinner) findViewById(R.id.partner);
        this.secondSpinnerRow = findViewById(R.id.customer_container);
        this.secondSpinner = (SelectionOptionSpinner) findViewById(R.id.customer);
        this.thirdSpinnerRow = findViewById(R.id.country_container);
        this.thirdSpinner = (SelectionOptionSpinner) findViewById(R.id.country);
        this.thirdSpinnerLabel = (TextView) findViewById(R.id.country_error);
        this.fourthSpinner = (SelectionOptionSpinner) findViewById(R.id.source_site);
        this.fourthSpinnerLabel = (TextView) findViewById(R.id.source_site_error);
        this.submitButton = (Button) findViewById(R.id.save);
        this.editableViews = new View[]{this.nameInput, this.coordinatesInput, this.firstSpinner, this.secondSpinner, this.thirdSpinner, this.fourthSpinner, this.submitButton};
        // Gaining focus opens the map picker instead of editing the text; losing focus does
        // nothing.
        this.coordinatesInput.setOnFocusChangeListener((view, hasFocus) -> onCoordinatesFocusChanged(view, hasFocus));
        // Each spinner listener forwards only the new index: first to category, second to region,
        // third to type and fourth to subsection selection in the model.
        this.firstSpinner.listener = (oldSelection, newSelection) -> onFirstSpinnerSelected(oldSelection, newSelection);
        this.secondSpinner.listener = (oldSelection, newSelection) -> onSecondSpinnerSelected(oldSelection, newSelection);
        this.thirdSpinner.listener = (oldSelection, newSelection) -> onThirdSpinnerSelected(oldSelection, newSelection);
        this.fourthSpinner.listener = (oldSelection, newSelection) -> onFourthSpinnerSelected(oldSelection, newSelection);
        this.submitButton.setOnClickListener(view -> onSubmitClicked(view));
    }

    /**
     * Static accessor that lets the anonymous text watcher reach the presenter field. It returns
     * null until setPresenter has run.
     */
    static SiteLocationPresenter getPresenter(LocationFormView siteFormView) {
        return siteFormView.presenter;
    }

    private void onBackClicked(View view) {
        this.presenter.openSettings();
    }

    private void onCoordinatesFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            this.presenter.showSelectSiteLocation();
        }
    }

    private void onFirstSpinnerSelected(int oldSelection, int newSelection) {
        this.presenter.setTrialCategory(newSelection);
    }

    private void onSecondSpinnerSelected(int oldSelection, int newSelection) {
        this.presenter.setTrialLevel(newSelection);
    }

    private void onThirdSpinnerSelected(int oldSelection, int newSelection) {
        this.presenter.setTrialOption(newSelection);
    }

    private void onFourthSpinnerSelected(int oldSelection, int newSelection) {
        this.presenter.setTrialStatus(newSelection);
    }

    private void onSubmitClicked(View view) {
        this.presenter.requestSiteCheck();
    }

    void setPresenter(SiteLocationPresenter siteLocationPresenter) {
        this.presenter = siteLocationPresenter;
    }

    /**
     * Copies the model's current values into every widget. It runs after each presenter update, so
     * it must not feed changes back into the presenter.
     */
    void render(FormViewModel formViewModel) {
        // The watcher is detached while text is set, because setText would otherwise call
        // setTrialName, which renders again and loops. It is reattached at the end.
        this.nameInput.removeTextChangedListener(this.textWatcher);
        String value = formViewModel.getNameTextFlow().getValue();
        // Text is rewritten only when it differs, so a render triggered by typing does not replace
        // what the user just entered.
        if (!this.nameInput.getText().toString().equals(value)) {
            this.nameInput.setText(formViewModel.getNameTextFlow().getValue());
        }
        this.nameErrorLabel.setText(formViewModel.getNameErrorFlow().getValue());
        this.thirdSpinnerLabel.setText(formViewModel.getRegionOptionsFlow().getValue());
        // A spinner row is shown only when it offers more than one option; with a single option or
        // none the row is hidden.
        ViewUtils.setVisible(this.firstSpinnerRow, formViewModel.getCategoryOptions().size() > 1);
        ViewUtils.setVisible(this.secondSpinnerRow, formViewModel.getRegionOptions().size() > 1);
        ViewUtils.setVisible(this.thirdSpinnerRow, formViewModel.getTypeOptions().size() > 1);
        ViewUtils.setVisible(this.coordinatesRow, formViewModel.isFormEnabled());
        // The pair is read as latitude first and longitude second. If the pair or either part is
        // null, the field is left empty.
        Pair coordinates = formViewModel.getCoordinatesFlow().getValue();
        Double longitude = null;
        Double latitude = coordinates != null ? (Double) coordinates.getFirst() : null;
        if (coordinates != null) {
            longitude = (Double) coordinates.getSecond();
        }
        if (latitude == null || longitude == null) {
            this.coordinatesInput.setText("");
        } else {
            // Each value is rounded to three decimals in the device locale, so (51.12345, 4.5)
            // shows as 51.123 4.500, with commas as decimal separators in locales that use them.
            this.coordinatesInput.setText(String.format(Locale.getDefault(), "%.3f %.3f", latitude, longitude));
        }
        this.coordinatesLabel.setText(formViewModel.getCoordinatesErrorFlow().getValue());
        Integer categoryId = formViewModel.getSelectedCategoryIdFlow().getValue();
        Integer regionId = formViewModel.getSelectedRegionIdFlow().getValue();
        Integer typeId = formViewModel.getSelectedIdFlow().getValue();
        // Selected ids are passed to the spinners as strings, or as null when nothing is chosen.
        // The subsection spinner takes its selection value as is.
        this.firstSpinner.setItems(formViewModel.getCategoryOptions(), categoryId != null ? categoryId.toString() : null);
        this.secondSpinner.setItems(formViewModel.getRegionOptions(), regionId != null ? regionId.toString() : null);
        this.thirdSpinner.setItems(formViewModel.getTypeOptions(), typeId != null ? typeId.toString() : null);
        this.fourthSpinner.setItems(formViewModel.getSubsectionOptions(), formViewModel.getSelectedSubsectionFlow().getValue());
        this.fourthSpinnerLabel.setText(formViewModel.getSubsectionErrorFlow().getValue());
        // While submitting, the button shows the saving label on grey; otherwise it shows the save
        // label on the accent color.
        if (formViewModel.getSubmittingFlow().getValue().booleanValue()) {
            this.submitButton.setText(getContext().getString(R.string.saving));
            this.submitButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_400));
        } else {
            this.submitButton.setText(getContext().getString(R.string.save));
            this.submitButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent));
        }
        for (View view : this.editableViews) {
            view.setEnabled(!formViewModel.getSubmittingFlow().getValue().booleanValue());
        }
        this.nameInput.addTextChangedListener(this.textWatcher);
    }
}
