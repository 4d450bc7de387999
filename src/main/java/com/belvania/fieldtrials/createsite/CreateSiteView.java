/*
 * Form view for adding a site to a trial. The constructor inflates the layout, binds the widgets
 * and routes each toolbar, focus, spinner, text and button event to the presenter, which must be
 * attached before any event fires. update redraws the whole form from CreateSiteData, including
 * values, error messages, which optional rows are shown and the saving state, which disables every
 * input.
 */
package com.belvania.fieldtrials.createsite;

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
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

import java.util.Locale;

/**
 * View for creating new sites in a trial.
 */
public class CreateSiteView extends FrameLayout {

    private final EditText name;
    private final TextView nameError;
    private final View locationContainer;
    private final EditText location;
    private final TextView locationError;
    private final View partnerContainer;
    private final SelectionOptionSpinner partner;
    private final View customerContainer;
    private final SelectionOptionSpinner customer;
    private final View countryContainer;
    private final SelectionOptionSpinner country;
    private final TextView countryError;
    private final SelectionOptionSpinner sourceSite;
    private final TextView sourceSiteError;
    private final Button save;
    /**
     * Controls that are disabled together while a save runs.
     */
    private final View[] inputViews;

    private CreateSitePresenter presenter;

    /**
     * Instantiates a new create site view.
     */
    public CreateSiteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_create_site, this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_site);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Back navigation goes through the presenter's cancel, which returns via the router.
        toolbar.setNavigationOnClickListener(v -> presenter.onCancel());

        name = findViewById(R.id.name);
        nameError = findViewById(R.id.name_error);
        locationContainer = findViewById(R.id.location_container);
        location = findViewById(R.id.location);
        locationError = findViewById(R.id.location_error);
        partnerContainer = findViewById(R.id.partner_container);
        partner = findViewById(R.id.partner);
        customerContainer = findViewById(R.id.customer_container);
        customer = findViewById(R.id.customer);
        countryContainer = findViewById(R.id.country_container);
        country = findViewById(R.id.country);
        countryError = findViewById(R.id.country_error);
        sourceSite = findViewById(R.id.source_site);
        sourceSiteError = findViewById(R.id.source_site_error);

        save = findViewById(R.id.save);

        inputViews = new View[]{name, location, partner, customer, country, sourceSite, save};

        // Gaining focus, rather than typing, opens the location picker screen.
        location.setOnFocusChangeListener((v, focus) -> {
            if (focus) {
                presenter.onLocationFocus();
            }
        });

        // Spinners report the selected position, which the presenter resolves against its option
        // lists.
        partner.listener = (v, position) -> presenter.onPartnerChanged(position);

        customer.listener = (v, position) -> presenter.onCustomerChanged(position);

        country.listener = (v, position) -> presenter.onCountryChanged(position);

        sourceSite.listener = (v, position) -> presenter.onSourceSiteChanged(position);

        save.setOnClickListener(v -> presenter.onSave());
    }

    /**
     * Attach presenter to view.
     *
     * @param presenter the presenter
     */
    void attach(CreateSitePresenter presenter) {
        this.presenter = presenter;
    }

    void update(CreateSiteData data) {
        // Detached while the text is set from code, so afterTextChanged does not echo it back
        // through onNameChanged, which would call setName and switch off automatic naming.
        name.removeTextChangedListener(nameWatcher);

        String nameValue = data.getName();
        // Replaced only when different, so the redraw that follows each keystroke does not
        // overwrite the text being typed.
        if (!name.getText().toString().equals(nameValue)) {
            name.setText(data.getName());
        }
        nameError.setText(data.nameError);
        countryError.setText(data.countryError);

        // Partner, customer and country rows are hidden unless there is more than one option; for
        // country that means at least one loaded country besides the placeholder.
        ViewUtils.setVisible(partnerContainer, data.partnerOptions.size() > 1);

        ViewUtils.setVisible(customerContainer, data.customerOptions.size() > 1);

        ViewUtils.setVisible(countryContainer, data.countryOptions.size() > 1);

        ViewUtils.setVisible(locationContainer, data.hasLocation());
        Double locationLat = data.getLat();
        Double locationLng = data.getLng();
        if (locationLat != null && locationLng != null) {
            // Shows three decimals, e.g. 51.23456 and 4.56789 become "51.235 4.568" in a locale
            // with a dot decimal separator.
            location.setText(String.format(Locale.getDefault(), "%.3f %.3f", locationLat, locationLng));
        } else {
            location.setText("");
        }
        locationError.setText(data.locationError);

        partner.update(data.partnerOptions, data.partnerId);

        customer.update(data.customerOptions, data.getCustomerId());

        String countryId = data.getCountryId();
        if (countryId == null) {
            countryId = "";
        }
        country.update(data.countryOptions, countryId);

        sourceSite.update(data.sourceSiteOptions, data.getSourceSiteId());
        sourceSiteError.setText(data.sourceSiteError);

        // While saving, the button shows the saving label on a grey background; otherwise it shows
        // the save label on the accent colour.
        if (data.saving) {
            save.setText(getContext().getString(R.string.saving));
            save.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_400));
        } else {
            save.setText(getContext().getString(R.string.save));
            save.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent));
        }

        for (View view : inputViews) {
            view.setEnabled(!data.saving);
        }
        // Reattached last, so only later user edits reach the presenter.
        name.addTextChangedListener(nameWatcher);
    }

    /**
     * Only afterTextChanged acts, and each edit sends the full text to the presenter.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // onNameChanged stores the text and calls present, which calls update; removing the
            // watcher inside update keeps that redraw from triggering this method again.
            presenter.onNameChanged(s.toString());
        }
    };
}
