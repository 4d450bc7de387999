/*
 * Hosts a site selection screen built from SiteSelectionPresenter and SiteSelectionView. The
 * fragment acts as the presenter's Navigator, turning its callbacks into analytics events and
 * activity launches. onCreateView builds the presenter from the fragment arguments and the saved
 * state. The presenter then refreshes on every resume and writes its state whenever the fragment
 * saves. Choosing a site opens the overview, dataset selection, measurement or dimension selection
 * screen, depending on the arguments and the chosen dataset.
 */
package app.selection;

import siteselection.SiteSelectionPresenter;
import siteselection.SiteSelectionView;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import app.chart.DatasetWithDetails;
import app.data2.SiteRepresentation;
import app.messages.android.Logger;
import app.models.OverviewVisitModel;
import app.visits.SiteSelectionLoader;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;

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
import com.belvania.fieldtrials.createsite.CreateSiteRouterActivity;
import com.belvania.fieldtrials.router.OverviewRouterActivity;

import java.util.ArrayList;
import java.util.HashMap;

import fragments.BaseFragment;

public class SiteSelectionFragment extends BaseFragment
        implements SiteSelectionPresenter.Navigator {
    private final AnalyticsEventSink analytics;
    /**
     * The loader is resolved lazily, when onCreateView first builds the presenter. Analytics is
     * resolved at construction.
     */
    private final Lazy dataProvider;
    private SiteSelectionPresenter presenter;

    public SiteSelectionFragment() {
        this.dataProvider = KoinJavaComponent.inject(SiteSelectionLoader.class);
        this.analytics = (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue();
    }

    /**
     * trial_id and dataset_id are stored only when given, so onCreateView can turn their absence
     * back into null; without a trial id the dataset's trial is shown.
     */
    public static SiteSelectionFragment newInstance(Integer trialId, Integer datasetId, String siteId, String plotId, boolean openOverview) {
        SiteSelectionFragment fragment = new SiteSelectionFragment();
        Bundle arguments = new Bundle();
        if (trialId != null) {
            arguments.putInt("trial_id", trialId.intValue());
        }
        if (datasetId != null) {
            arguments.putInt("dataset_id", datasetId.intValue());
        }
        arguments.putString("site_id", siteId);
        arguments.putString("plot_id", plotId);
        arguments.putBoolean("open_overview", openOverview);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void showVisit(final DatasetWithDetails dataset, final SiteRepresentation site, final OverviewVisitModel visit, boolean close) {
        this.analytics.trackEvent(new AnalyticEvent.TapEvent(ScreenName.SITE_SELECTION, "select_site", new HashMap() {
            {
                put("visit_id", visit == null ? null : visit.getId());
                put("site_id", site == null ? null : site.getSiteId());
                put("dataset_id", dataset != null ? Integer.valueOf(dataset.getDataset().getId()) : null);
            }
        }));
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        // getInt returns 0 when trial_id was never stored, so a missing trial id is sent as 0.
        int trialId = bundle.getInt("trial_id");
        String plotId = bundle.getString("plot_id");
        if (bundle.getBoolean("open_overview", false)) {
            Intent intent = new Intent((Context) getActivity(), OverviewRouterActivity.class);
            intent.putExtra("trial_id", trialId);
            if (site != null) {
                intent.putExtra("site_id", site.getSiteId());
            }
            if (visit != null) {
                intent.putExtra("visit_id", visit.getId());
            }
            if (plotId != null) {
                intent.putExtra("plot_id", plotId);
            }
            startActivity(intent);
        } else if (dataset == null) {
            Intent intent = new Intent((Context) getActivity(), DatasetSelectionActivity.class);
            intent.putExtra("trial_id", trialId);
            if (site != null) {
                intent.putExtra("site_id", site.getSiteId());
                intent.putExtra("site_name", site.getName());
            }
            startActivity(intent);
        } else {
            // Values come from the dataset for the chosen site's id, or for null without a site.
            // They are copied into an ArrayList because putStringArrayListExtra requires one.
            ArrayList<String> dimensions = new ArrayList<>(dataset.mapToSiteValues(site == null ? null : site.getSiteId()));
            Intent intent;
            if (dataset.getDataset().getShouldSkipDimensionSelection()) {
                Logger.info("SiteSelectionFragment", "opening dataset, skipping dimensions: " + dataset.getDataset().getId());
                intent = new Intent((Context) getActivity(), MeasurementActivity.class);
                intent.putExtra("dataset_id", dataset.getDataset().getId());
                intent.putStringArrayListExtra("dimension_ids", dimensions);
            } else {
                Logger.info("SiteSelectionFragment", "opening dataset: " + dataset.getDataset().getId());
                intent = new Intent((Context) getActivity(), DimensionSelectionActivity.class);
                intent.putExtra("dataset_id", dataset.getDataset().getId());
                intent.putExtra("dataset_name", dataset.getDataset().getName());
                intent.putStringArrayListExtra("dimension_ids", dimensions);
            }
            startActivity(intent);
        }
        if (close) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * The presenter is null only before the first onCreateView, so a resume before that skips the
     * refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.presenter != null) {
            this.presenter.refresh();
        }
    }

    /**
     * The presenter writes into outState, which comes back as savedInstanceState in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.presenter != null) {
            this.presenter.saveState(outState);
        }
    }

    /**
     * Logs the tap and opens a VIEW intent on a Maps directions address. The location becomes the
     * destination as "latitude,longitude".
     */
    @Override
    public void centerMap(final LatLng location) {
        this.analytics.trackEvent(new AnalyticEvent.TapEvent(ScreenName.TRIAL_DETAIL, "map_icon_clicked", new HashMap() {
            {
                put("site_location", location);
            }
        }));
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://maps.google.com/maps?daddr=" + location.latitude + "," + location.longitude)));
    }

    /**
     * Absent ids become null through containsKey, mirroring newInstance. args is used without a
     * null check, so the fragment must be created with arguments. The view gets the presenter and
     * the presenter attaches the view, wiring them both ways.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context context = getContext();
        Integer trialId = args.containsKey("trial_id") ? Integer.valueOf(args.getInt("trial_id")) : null;
        Integer datasetId = args.containsKey("dataset_id") ? Integer.valueOf(args.getInt("dataset_id")) : null;
        String siteId = args.getString("site_id");
        this.presenter = new SiteSelectionPresenter((SiteSelectionLoader) this.dataProvider.getValue(), trialId, datasetId, siteId, this, savedInstanceState, this.analytics);
        SiteSelectionView siteView = new SiteSelectionView(context, null);
        siteView.setPresenter(this.presenter);
        this.presenter.attachView(siteView);
        return siteView;
    }

    /**
     * Logs a create_site tap and opens CreateSiteRouterActivity for the trial id argument, which
     * is 0 when none was stored.
     */
    @Override
    public void openDirections() {
        this.analytics.trackEvent(new AnalyticEvent.TapEvent(ScreenName.SITE_SELECTION, "create_site"));
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        Intent intent = new Intent((Context) getActivity(), CreateSiteRouterActivity.class);
        intent.putExtra("trial_id", args.getInt("trial_id"));
        startActivity(intent);
    }
}
