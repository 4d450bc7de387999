/*
 * Builds the site selection screen from arguments packed by newInstance: trial, dataset and site
 * ids, a plot id and an open-overview flag. onCreateView turns these into a SiteSelectionPresenter
 * with injected providers and links it with a SiteSelectionView in both directions. The
 * presenter's state goes into the instance state bundle and is handed back on recreation. The
 * presenter also reloads on every resume. Presenter callbacks log an analytics tap, then start the
 * overview, dataset selection, dimension selection, measurement, site creation or a maps route.
 */
package com.belvania.fieldtrials.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.activities.DatasetSelectionActivity;
import com.belvania.fieldtrials.activities.DimensionSelectionActivity;
import com.belvania.fieldtrials.activities.MeasurementActivity;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.analytics.ScreenName;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.createsite.CreateSiteRouterActivity;
import com.belvania.fieldtrials.fragments.base.BaseFragment;
import com.belvania.fieldtrials.overview.data.OverviewVisit;
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.router.OverviewRouterActivity;
import com.belvania.fieldtrials.siteselection.SiteRepresentation;
import com.belvania.fieldtrials.siteselection.SiteSelectionPresenter;
import com.belvania.fieldtrials.siteselection.SiteSelectionView;
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class SiteSelectionFragment extends BaseFragment implements SiteSelectionPresenter.Listener {
    private static final String TAG = "SiteSelectionFragment";

    private static final String ARG_TRIAL_ID = "trial_id";
    private static final String ARG_DATASET_ID = "dataset_id";
    private static final String ARG_SITE_ID = "site_id";
    private static final String ARG_PLOT_ID = "plot_id";

    private static final String ARG_OPEN_OVERVIEW = "open_overview";

    /**
     * plotId and openOverview are not used to build the presenter; only onSiteSelected reads them,
     * to pick and fill its target.
     */
    public static SiteSelectionFragment newInstance(String trialId,
                                                    String datasetId,
                                                    String siteId,
                                                    String plotId,
                                                    boolean openOverview) {

        SiteSelectionFragment fragment = new SiteSelectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TRIAL_ID, trialId);
        args.putString(ARG_DATASET_ID, datasetId);
        args.putString(ARG_SITE_ID, siteId);
        args.putString(ARG_PLOT_ID, plotId);
        args.putBoolean(ARG_OPEN_OVERVIEW, openOverview);
        fragment.setArguments(args);
        return fragment;
    }

    private SiteSelectionPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Assumes the arguments came from newInstance, while the listener methods return early
        // when they are absent.
        Bundle args = this.getArguments();
        Context context = getContext();

        String trialId = args.getString(ARG_TRIAL_ID);
        String datasetId = args.getString(ARG_DATASET_ID);
        String siteId = args.getString(ARG_SITE_ID);

        // savedInstanceState is null on first creation; on recreation it carries what
        // presenter.save wrote.
        this.presenter = new SiteSelectionPresenter(
                this.trialDetailProvider.getValue(),
                this.overviewVisitDataProvider.getValue(),
                trialId,
                datasetId,
                siteId,
                this,
                savedInstanceState,
                analytics);

        SiteSelectionView view = new SiteSelectionView(context, null);
        view.attach(this.presenter);
        this.presenter.attach(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter is null if onCreateView has not run yet, so there is nothing to save.
        if (this.presenter != null) {
            this.presenter.save(outState);
        }
    }

    /**
     * These initializers run at construction, before onCreateView reads them; the two providers
     * resolve on first getValue, while analytics resolves at once.
     */
    private final Lazy<TrialDetailProviderInterface> trialDetailProvider = KoinJavaComponent.inject(TrialDetailProviderInterface.class);
    private final Lazy<OverviewVisitDataProviderInterface> overviewVisitDataProvider = KoinJavaComponent.inject(OverviewVisitDataProviderInterface.class);
    private final EvriVelAnalyticsInterface analytics = KoinJavaComponent.inject(EvriVelAnalyticsInterface.class).getValue();

    @Override
    public void onResume() {
        super.onResume();
        if (this.presenter != null) {
            // This runs on each resume, including when the user returns from an activity started
            // here without immediate finishing.
            this.presenter.reload();
        }
    }

    @Override
    public void onSiteSelected(Dataset dataset, SiteRepresentation site, OverviewVisit visit, boolean immediate) {
        // The anonymous HashMap puts null for any missing visit, site or dataset, and the event is
        // logged before the arguments are checked.
        this.analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "select_site", new HashMap<String, Object>() {{
            put("visit_id", visit == null ? null : visit.id);
            put("site_id", site == null ? null : site.getId());
            put("dataset_id", dataset != null ? dataset.id : null);
        }}));

        Bundle args = getArguments();
        // Without arguments, the tap is logged but no screen is opened.
        if (args == null) {
            return;
        }

        String trialId = args.getString(ARG_TRIAL_ID);
        String singlePlotId = args.getString(ARG_PLOT_ID);

        boolean openOverview = args.getBoolean(ARG_OPEN_OVERVIEW, false);

        // When the flag is set, the overview opens even if a dataset was chosen; the dataset is
        // not passed on.
        if (openOverview) {
            Intent intent = new Intent(getActivity(), OverviewRouterActivity.class);
            intent.putExtra("trial_id", trialId);
            if (site != null) {
                intent.putExtra("site_id", site.getId());
            }
            if (visit != null) {
                // The trial's scheduled-visit filter is cleared before a specific visit is handed
                // to the overview.
                PersistentFilters.clearScheduledVisit(trialId);
                intent.putExtra("visit_id", visit.id);
            }
            // The plot id reaches only the overview; the dataset branches ignore it.
            if (singlePlotId != null) {
                intent.putExtra("plot_id", singlePlotId);
            }
            startActivity(intent);
        } else {
            // With no dataset chosen, the user picks one next, and the site's id and name are
            // passed on when a site exists.
            if (dataset == null) {
                Intent intent = new Intent(getActivity(), DatasetSelectionActivity.class);
                intent.putExtra("trial_id", trialId);
                if (site != null) {
                    intent.putExtra("site_id", site.getId());
                    intent.putExtra("site_name", site.getName());
                }
                startActivity(intent);
            } else {
                // Dimension ids are filtered by the selected site's id, or by null when no site
                // was selected; both targets get the same list.
                ArrayList<IdOrDate> dimensionList = dataset.getDimensionIdsFilteredBySite(site == null ? null : site.getId());
                Intent intent;
                // When dimension selection is skipped, measurement opens directly; otherwise the
                // dimension selection screen also receives the dataset name.
                if (dataset.skipDimensionSelection) {

                    LogUtils.i(TAG, "opening dataset, skipping dimensions: " + dataset.id);

                    intent = new Intent(getActivity(), MeasurementActivity.class);
                    intent.putExtra("dataset_id", dataset.id);
                    intent.putParcelableArrayListExtra("dimension_ids", dimensionList);
                } else {
                    LogUtils.i(TAG, "opening dataset: " + dataset.id);

                    intent = new Intent(getActivity(), DimensionSelectionActivity.class);
                    intent.putExtra("dataset_id", dataset.id);
                    intent.putExtra("dataset_name", dataset.name);
                    intent.putParcelableArrayListExtra("dimension_ids", dimensionList);
                }
                startActivity(intent);
            }
        }

        // This applies after any branch: the new activity has already started, and finishing the
        // host means back does not return here.
        if (immediate) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreateSite() {
        // The tap is logged even when the arguments are missing and nothing opens.
        this.analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "create_site"));

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        String trialId = args.getString(ARG_TRIAL_ID);
        Intent intent = new Intent(getActivity(), CreateSiteRouterActivity.class);
        intent.putExtra("trial_id", trialId);
        startActivity(intent);
    }

    @Override
    public void onMapIconClicked(final LatLng siteLocation) {
        this.analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_DETAIL, "map_icon_clicked", new HashMap<String, Object>() {{
            put("site_location", siteLocation);
        }}));

        // A location of 52.1, 4.3 gives "...?daddr=52.1,4.3"; ACTION_VIEW lets the system choose
        // an app to show the route.
        String uri = "http://maps.google.com/maps?daddr=" + siteLocation.latitude + "," + siteLocation.longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }
}
