package com.belvania.fieldtrials.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseFragmentActivity;
import app.selection.DimensionSelectionFragment;

/**
 * Picks the dimensions of a dataset to measure (with comment and photos) before the measurement
 * form: hosts {@link DimensionSelectionFragment}. Started by the dataset list and the site
 * selection with the extras "dataset_id", "dataset_name" (the title) and, optionally,
 * "dimension_ids", the filters the selection starts with.
 */
public class DimensionSelectionActivity extends BaseFragmentActivity {

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_base_fragment;
        config.displayHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String datasetName = intent.getStringExtra("dataset_name");
        if (datasetName != null) {
            setTitle(datasetName);
        }
        // After recreation the fragment manager has restored the selection already.
        if (getFragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                            DimensionSelectionFragment.newInstance(
                                    MeasurementActivity.datasetNumberExtra(intent),
                                    MeasurementActivity.dimensionIdExtras(intent)))
                    .commit();
        }
    }

    @Override
    public DimensionSelectionFragment getFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof DimensionSelectionFragment ? (DimensionSelectionFragment) fragment : null;
    }
}
