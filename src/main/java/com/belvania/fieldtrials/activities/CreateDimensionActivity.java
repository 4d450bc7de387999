/*
 * Screen for naming a new dimension and creating it for a trial. On save, the trimmed name is
 * checked and the inputs are locked. A draft DimensionModel with a fresh UUID then goes to
 * SiteSelectionCoroutines, with a creator chosen by whether a measurement id was given. When that
 * completes, the activity returns result code 2 with the new id and name plus the extras it was
 * started with.
 */
package com.belvania.fieldtrials.activities;

import base.BaseActivity;

import kotlinx.coroutines.CoroutineScopeKt;

import kotlin.Lazy;
import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

import app.core.IdGenerator;

import app.models.DimensionModel;
import app.models.SyncState;

import kotlinx.datetime.Instant;

import dimension.DimensionCreator;
import dimension.MeasurementDimensionCreator;

import siteselection.SiteSelectionCoroutines;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class CreateDimensionActivity extends BaseActivity {

    /**
     * Custom result code the caller checks to learn that a dimension was created.
     */
    private static final int CUSTOM_RESULT_CREATE_SITES = 2;

    MaterialEditText nameEditText;
    Button saveButton;

    @Override
    protected void configure(ActivityConfig config) {
        config.layoutId = R.layout.activity_manage_sites;
        config.displayHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nameEditText = findViewById(R.id.site_edit_name);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An error from an earlier save attempt is cleared as soon as the text changes.
                clearNameError();
            }
        });

        saveButton = findViewById(R.id.site_save_btn);
        saveButton.setOnClickListener(this::onSaveClicked);

        Intent intent = getIntent();
        // The floating label formats title_create_dim with dm_name_extra; a missing extra passes
        // null into the format.
        nameEditText.setFloatingLabelText(getString(R.string.title_create_dim, intent.getStringExtra("dm_name_extra")));
    }

    private void onSaveClicked(View view) {
        saveDimension();
    }

    public void clearNameError() {
        nameEditText.setError(null);
    }

    public void saveDimension() {
        // Surrounding spaces are dropped first, so "  Plot A  " is saved as "Plot A", 6
        // characters.
        final String name = nameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            nameEditText.setError(getString(R.string.error_name_required));
            return;
        }

        // A name of 191 characters passes; one of 192 shows the too-long error.
        if (name.length() > 191) {
            nameEditText.setError(getString(R.string.error_name_too_long));
            return;
        }

        // Both inputs are disabled, so a second tap cannot start another save while the creator
        // runs.
        nameEditText.setEnabled(false);
        saveButton.setEnabled(false);

        final Intent intent = getIntent();
        // Missing ids default to 0.
        Integer mmId = intent.getIntExtra("mm_id_extra", 0);
        Integer trialId = intent.getIntExtra("trial_id_extra", 0);

        // An mmId of 0 selects the plain DimensionCreator, and any other value selects
        // MeasurementDimensionCreator.
        Lazy<? extends DimensionCreator> creatorLazy = Objects.equals(mmId, 0) ? KoinJavaComponent.inject(DimensionCreator.class) : KoinJavaComponent.inject(MeasurementDimensionCreator.class);

        DimensionCreator creator = creatorLazy.getValue();

        // A new dimension starts as a DRAFT with the current time, an empty string as its third
        // field, an empty list and the int from dm_id_extra.
        DimensionModel dimension = new DimensionModel(
                new IdGenerator().newUuid(),
                name,
                "",
                SyncState.DRAFT,
                Instant.Companion.fromEpochMilliseconds(new Date().getTime()),
                intent.getIntExtra("dm_id_extra", 0),
                new ArrayList<>()
        );

        // MainScope runs on the main dispatcher, so the callback can set the result and finish the
        // activity directly.
        SiteSelectionCoroutines.handleDimension(CoroutineScopeKt.MainScope(), creator, trialId, dimension,
                (given) -> createDimension(intent, dimension, name, given));
    }

    private Unit createDimension(Intent intent, DimensionModel dimension, String name, Boolean given) {
        Intent localIntent = new Intent();
        // getExtras is null when the starting intent had no extras.
        if (intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }

        localIntent.putExtra("dim_id_extra", dimension.getId());
        localIntent.putExtra("dim_name_extra", name);
        // Result code 2 is used instead of RESULT_OK, so the caller must check for this value.
        setResult(CUSTOM_RESULT_CREATE_SITES, localIntent);
        finish();

        return Unit.INSTANCE;
    }
}
