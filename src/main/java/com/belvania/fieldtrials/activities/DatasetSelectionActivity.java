package com.belvania.fieldtrials.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import app.selection.TrialDatasetListFragment;

/**
 * Lists the observation groups (datasets) of a trial, for one site when a site is given. The site
 * selection opens it when a site is picked before a dataset. Extras: "trial_id" (int), and
 * optionally "site_id" and "site_name", which becomes the title.
 */
public class DatasetSelectionActivity extends BaseActivity {

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_base_fragment;
        config.displayHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String siteName = intent.getStringExtra("site_name");
        if (siteName != null) {
            setTitle(siteName);
        }
        // After recreation the fragment manager has restored the list already.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                            TrialDatasetListFragment.newInstance(intent.getIntExtra("trial_id", 0), intent.getStringExtra("site_id")))
                    .commit();
        }
    }
}
