/*
 * Logs an overview site-selection screen event, then shows a SiteSelectionFragment built from the
 * intent's trial, dataset, site and plot extras.
 */
package com.belvania.fieldtrials.overview;

import android.content.Intent;
import android.os.Bundle;

import com.belvania.fieldtrials.R;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;
import base.NavigationActivity;
import app.selection.SiteSelectionFragment;

import org.koin.java.KoinJavaComponent;

//Overview_Site Selection Controller
public class OverviewSiteSelectionActivity extends NavigationActivity {

    private final AnalyticsEventSink analyticsSink = (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analyticsSink.trackEvent(new AnalyticEvent.ScreenEvent(ScreenName.OVERVIEW_SITE_SELECTION));
        Intent intent = this.getIntent();
        // The ids stay null unless their extra is present, so the fragment can tell an absent id
        // from 0, which getIntExtra would return as the default.
        Integer trialId = null;
        Integer datasetId = null;
        if (intent.hasExtra("trial_id")) {
            trialId = intent.getIntExtra("trial_id", 0);
        }

        if (intent.hasExtra("dataset_id")) {
            datasetId = intent.getIntExtra("dataset_id", 0);
        }

        // These are null when the extras are missing.
        String plotId = intent.getStringExtra("plot_id");
        String siteId = intent.getStringExtra("site_id");
        this.setTitle(this.getString(R.string.site_selection_subtitle));
        // Final copies, because the lambda cannot capture the reassigned locals.
        final Integer trialIdCopy = trialId;
        final Integer datasetIdCopy = datasetId;
        this.showFragment(() -> {
            return SiteSelectionFragment.newInstance(trialIdCopy, datasetIdCopy, siteId, plotId, true);
        });
    }

}
