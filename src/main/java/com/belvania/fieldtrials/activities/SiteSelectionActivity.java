/*
 * Screen that shows SiteSelectionFragment for one dataset, with a title built from the dataset
 * name in the intent.
 */
package com.belvania.fieldtrials.activities;

import android.content.Intent;
import android.os.Bundle;

import base.NavigationActivity;

import com.belvania.fieldtrials.R;

import app.selection.SiteSelectionFragment;

public class SiteSelectionActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Passes null instead of the default 0 when no dataset_id extra is present.
        Integer datasetId = intent.hasExtra("dataset_id") ? Integer.valueOf(intent.getIntExtra("dataset_id", 0)) : null;
        setTitle(getString(R.string.site_selection_title_dataset_signature_fmt, new Object[]{intent.getStringExtra("dataset_name")}));
        // The fragment is given as a supplier, so showFragment decides when to create it.
        showFragment(() -> SiteSelectionFragment.newInstance(null, datasetId, null, null, false));
    }

}
