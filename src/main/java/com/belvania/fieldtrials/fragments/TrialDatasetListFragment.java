/*
 * Loads the datasets of one trial and shows each as a row with its plot count, taken-versus-total
 * measurements and planted area; tapping a row opens the next screen for that dataset. The
 * fragment reads the trial and site ids from its arguments in onCreate, builds the adapter in
 * onViewCreated and starts the loader in onActivityCreated. The loader's load builds one
 * DatasetItem per dataset, and onLoadFinished hands the list to the adapter. Screens started with
 * REQUEST_CODE_REFRESH that report back to onActivityResult cause the loader to restart, so counts
 * are re-read on return.
 */
package com.belvania.fieldtrials.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.DimensionSelectionActivity;
import com.belvania.fieldtrials.activities.MeasurementActivity;
import com.belvania.fieldtrials.activities.SiteSelectionActivity;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.analytics.ScreenName;
import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;
import com.belvania.fieldtrials.backend.db.dao.TrialDao;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.fragments.base.BaseFragment;
import com.belvania.fieldtrials.router.ScreenRouter;
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface;
import com.belvania.fieldtrials.triallist.TakenCounter;
import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter;
import com.belvania.fieldtrials.views.loaders.DatabaseLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;

import org.koin.core.parameter.ParametersHolder;
import org.koin.java.KoinJavaComponent;

/**
 * Implements the loader callbacks for a list of DatasetItem, so the fragment itself creates the
 * loader and receives its results.
 */
public class TrialDatasetListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<TrialDatasetListFragment.DatasetItem>> {

    private static final String TAG ="TrialDatasetListFragment";

    /**
     * One request code is shared by every screen opened from a row, so any of them coming back
     * triggers the same reload.
     */
    private static final int REQUEST_CODE_REFRESH = 1;

    private static final String ARG_TRIAL_ID = "trial_id";
    private static final String ARG_SITE_ID = "site_id";
    /**
     * Identifies the loader within this fragment's LoaderManager; initLoader and restartLoader
     * must use the same id to reach the same loader.
     */
    private static final int LOADER_ID = 1001;

    private RecyclerView itemList;
    private View emptyView;

    private String trialId;
    /**
     * May be null when no site has been chosen, and a null site changes which screen a tap opens.
     */
    private String siteId;

    private DatasetListAdapter itemListAdapter;

    /**
     * Resolved through Koin when the fragment is constructed and then handed to the adapter, which
     * logs the tap events.
     */
    private final EvriVelAnalyticsInterface analytics = (EvriVelAnalyticsInterface) KoinJavaComponent.inject(EvriVelAnalyticsInterface.class).getValue();

    public TrialDatasetListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param trialId ID of trial.
     * @return A new instance of fragment TrialDatasetListFragment.
     */
    public static TrialDatasetListFragment newInstance(String trialId, String siteId) {
        TrialDatasetListFragment fragment = new TrialDatasetListFragment();
        Bundle args = new Bundle();
        // Keeping the ids in the arguments bundle, rather than only in fields, lets them survive
        // the framework recreating the fragment with the empty constructor.
        args.putString(ARG_TRIAL_ID, trialId);
        args.putString(ARG_SITE_ID, siteId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay null, and the loader and the click routing then work
        // with null ids.
        if (getArguments() != null) {
            trialId = getArguments().getString(ARG_TRIAL_ID);
            siteId = getArguments().getString(ARG_SITE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trial_dataset_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        itemList = view.findViewById(R.id.item_list);
        emptyView = view.findViewById(R.id.empty);

        // set up list items adapter
        itemListAdapter = new DatasetListAdapter(this, siteId, trialId, analytics);
        itemList.setAdapter(itemListAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this id if there is one, so a recreated view
        // gets the loaded list back without a new query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code is checked; resultCode and data are ignored, so even a cancelled
        // return reloads the list.
        if (requestCode == REQUEST_CODE_REFRESH) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<List<DatasetItem>> onCreateLoader(int id, Bundle args) {
        // The args bundle is unused; the loader captures the trialId field as it is at creation
        // time.
        return new DatasetListLoader(getBaseActivity(), trialId);
    }

    @Override
    public void onLoadFinished(Loader<List<DatasetItem>> loader, List<DatasetItem> data) {
        itemListAdapter.setItems(data);
        itemListAdapter.setEmptyView(emptyView);
    }

    @Override
    public void onLoaderReset(Loader<List<DatasetItem>> loader) {
        // Clears the adapter when the loader's data is being discarded, so the list no longer
        // shows items from that old result.
        itemListAdapter.setItems(null);
    }

    /**
     * Keeps the fragment so that most launches go through fragment.startActivityForResult and
     * their results return to this fragment's onActivityResult.
     */
    private static class DatasetListAdapter extends RecyclerArrayAdapter<DatasetItem, DatasetViewHolder> {

        private Fragment fragment;
        private String siteId;
        private String trialId;
        private final EvriVelAnalyticsInterface analytics;

        DatasetListAdapter(Fragment fragment, String siteId, String trialId, EvriVelAnalyticsInterface analytics) {
            super(fragment.getActivity(), R.layout.list_item_dataset);
            this.fragment = fragment;
            this.siteId = siteId;
            this.trialId = trialId;
            this.analytics = analytics;
        }

        @Override
        protected DatasetViewHolder createHolder(View view, int viewType) {
            return new DatasetViewHolder(view);
        }

        @Override
        protected void populateView(DatasetViewHolder holder, final DatasetItem item, List<Object> payloads) {
            // A null or zero plotCount falls back to the "no plots" text; for example, a plotCount
            // of 12 is passed into the formatted plots string.
            String subtitle = item.dataset.plotCount != null && item.dataset.plotCount > 0 ?
                    context.getString(R.string.observation_group_number_of_plots, item.dataset.plotCount) :
                    context.getString(R.string.observation_group_no_plots);
            holder.titleLabel.setText(item.dataset.name);
            holder.subtitleLabel.setText(subtitle);

            // A dataset with no expected measurements hides the counter; otherwise, for example, 3
            // taken out of 10 is shown through formatFraction(3, 10).
            if (item.measurementsCount == 0){
                holder.missingMeasurements.setVisibility(View.GONE);
            } else {
                holder.missingMeasurements.setVisibility(View.VISIBLE);
                holder.missingMeasurements.setText(FormattingUtils.formatFraction(item.takenCount, item.measurementsCount));
            }

            // The loader leaves totalPlantedArea null when the trial lacks the figures needed to
            // compute it, and the label is then hidden.
            if (item.totalPlantedArea == null){
                holder.totalPlantedAreaLabel.setVisibility(View.GONE);
            }else {
                holder.totalPlantedAreaLabel.setVisibility(View.VISIBLE);
                holder.totalPlantedAreaLabel.setText(context.getString(R.string.total_planted_area, item.totalPlantedArea));
            }

            // Routing is checked in order: scheduled visits win over every dataset flag; forced
            // site selection applies only when no site is set; then skipping dimensions; otherwise
            // dimension selection.
            holder.itemView.setOnClickListener(v -> {
                analytics.logEvent(new AnalyticEvents.TapEvent(
                        ScreenName.DATASET_SELECTION,
                        "open_dataset",
                        new HashMap<String, Object>() {{
                            put("dataset_id", item.dataset.id);
                        }}
                ));
                if (item.hasVisits) {
                    analytics.logEvent(new AnalyticEvents.TaskEvent(
                            "open_dataset_on_overview",
                            new HashMap<String, Object>() {{
                                put("dataset_id", item.dataset.id);
                            }}
                    ));
                    // Integer.valueOf throws NumberFormatException if trialId is not a decimal
                    // integer string.
                    ScreenRouter.openOverviewForResult(fragment.getActivity(), Integer.valueOf(trialId), siteId, REQUEST_CODE_REFRESH);
                } else if (item.dataset.forceSiteSelection && siteId == null) {
                    analytics.logEvent(new AnalyticEvents.TaskEvent(
                            "open_dataset_force_site_selection",
                            new HashMap<String, Object>() {{
                                put("dataset_id", item.dataset.id);
                            }}
                    ));
                    LogUtils.i(TAG, "opening dataset, forcing site selection: " + item.dataset.id);
                    // Open site selection
                    Intent intent = new Intent(context, SiteSelectionActivity.class);
                    // Site selection receives both the dataset id and its name.
                    intent.putExtra("dataset_id", item.dataset.id);
                    intent.putExtra("dataset_name", item.dataset.name);
                    fragment.startActivityForResult(intent, REQUEST_CODE_REFRESH);
                } else if (item.dataset.skipDimensionSelection) {
                    analytics.logEvent(new AnalyticEvents.TaskEvent(
                            "open_dataset_skipping_dimensions",
                            new HashMap<String, Object>() {{
                                put("dataset_id", item.dataset.id);
                            }}
                    ));
                    LogUtils.i(TAG, "opening dataset, skipping dimensions: " + item.dataset.id);
                    // Open measurement activity with all dimensions (except any filter by site).
                    Intent intent = new Intent(context, MeasurementActivity.class);
                    intent.putExtra("dataset_id", item.dataset.id);
                    // With no site, the dimension_ids extra is omitted and the activity receives
                    // only the dataset id.
                    if (siteId != null) {
                        intent.putParcelableArrayListExtra("dimension_ids", item.dataset.getDimensionIdsFilteredBySite(siteId));
                    }
                    fragment.startActivityForResult(intent, REQUEST_CODE_REFRESH);
                } else {
                    analytics.logEvent(new AnalyticEvents.TaskEvent(
                            "open_dataset_dimension_selection",
                            new HashMap<String, Object>() {{
                                put("dataset_id", item.dataset.id);
                            }}
                    ));
                    LogUtils.i(TAG, "opening dataset: " + item.dataset.id);
                    // Open dimension selection
                    Intent intent = new Intent(context, DimensionSelectionActivity.class);
                    intent.putExtra("dataset_id", item.dataset.id);
                    intent.putExtra("dataset_name", item.dataset.name);
                    // Same site filtering as the skip-dimensions branch, so both screens see the
                    // same subset of dimensions for a chosen site.
                    if (siteId != null) {
                        intent.putParcelableArrayListExtra("dimension_ids", item.dataset.getDimensionIdsFilteredBySite(siteId));
                    }
                    fragment.startActivityForResult(intent, REQUEST_CODE_REFRESH);
                }
            });
        }
    }

    /**
     * Looks up the four label views once per inflated row, so populateView only sets their text
     * and visibility.
     */
    static class DatasetViewHolder extends RecyclerArrayAdapter.ViewHolder {
        TextView titleLabel;
        TextView subtitleLabel;
        TextView totalPlantedAreaLabel;
        TextView missingMeasurements;

        DatasetViewHolder(final View view) {
            super(view);
            titleLabel = view.findViewById(R.id.title);
            subtitleLabel = view.findViewById(R.id.subtitle);
            totalPlantedAreaLabel = view.findViewById(R.id.total_planted_area_label);
            missingMeasurements = view.findViewById(R.id.missing_measurements);
        }
    }

    private static class DatasetListLoader extends DatabaseLoader<List<DatasetItem>> {

        /**
         * Lazy injection: the provider is resolved on the first getValue call inside load, not
         * when the loader is built.
         */
        private Lazy<TrialDetailProviderInterface> trialDetailProvider = KoinJavaComponent.inject(TrialDetailProviderInterface.class);

        private final String trialId;

        DatasetListLoader(BaseActivity baseActivity, String trialId) {
            super(baseActivity);
            this.trialId = trialId;
        }

        @Override
        protected List<DatasetItem> load() throws SQLException {
            DatasetDao datasetDao = (DatasetDao) getDao(Dataset.class);
            TrialDao trialDao = (TrialDao) getDao(Trial.class);
            DimensionMetaDao dimensionMetaDao = (DimensionMetaDao) getDao(DimensionMeta.class);
            // Datasets are sorted by their order column and then by name, both ascending, and
            // limited to this trial.
            List<Dataset> datasets = datasetDao.queryBuilder()
                    .orderBy("order", true)
                    .orderBy("name", true)
                    .where()
                    .eq("trial_id", trialId).query();
            Trial trial = trialDao.queryForId(trialId);
            // Plot count and visit status are computed once per trial and shared by every dataset,
            // so all items carry the same hasVisits value.
            int plotCount = trialDao.countPlots(trialId);
            boolean hasScheduledVisits = trialDetailProvider.getValue().hasScheduledVisits(trialId);
            // The taken counter is built over a one-element list holding just this trial.
            TakenCounter takenCounter = new TakenCounter(Lists.newArrayList(trial));
            // The measurements counter is obtained from Koin with the trial's id as its single
            // parameter.
            TotalMeasurementsCounter totalMeasurementsCounter = (TotalMeasurementsCounter) KoinJavaComponent.inject(TotalMeasurementsCounter.class,
                    null, () -> {
                    ArrayList<Object> params = Lists.newArrayList((Object) trial.id);
                    return new ParametersHolder(params, null);
                }).getValue();
            List<DatasetItem> datasetsWithMeta = new ArrayList<>(datasets.size());
            for (Dataset dataset : datasets) {
                // The dataset's related metadata is fetched here, inside the loader, so it is
                // already attached to the dataset object when the adapter receives it.
                dataset.fetchMeasurementMetas();
                dataset.fetchDatasetDimensionMetas();
                dataset.fetchTraitLimits();
                dimensionMetaDao.queryByDatasetDimensionMeta(dataset);
                // Datasets without plots get 0, so their row shows the "no plots" text and any
                // computed area is 0.
                dataset.plotCount = dataset.hasPlots() ? plotCount : 0;
                DatasetItem item = new DatasetItem();
                item.dataset = dataset;
                item.hasVisits = hasScheduledVisits;
                item.takenCount = takenCounter.countDataset(trialId, dataset.id);
                item.measurementsCount = totalMeasurementsCounter.count(trialId, dataset.id);

                // squareMetersPerPlot takes precedence; for example, 12 plots at 2.5 per plot give
                // 30.0.
                if (trial.squareMetersPerPlot != null) {
                    item.totalPlantedArea = dataset.plotCount * trial.squareMetersPerPlot;
                } else if (trial.plants != null && trial.spaceBetweenRows != null && trial.spaceInsideRows != null) {
                    item.totalPlantedArea = dataset.plotCount * trial.plants * trial.spaceBetweenRows * trial.spaceInsideRows;
                } else {
                    item.totalPlantedArea = null;
                }

                datasetsWithMeta.add(item);
            }
            LogUtils.i(TAG, "loaded " + datasetsWithMeta.size() + " datasets");
            return datasetsWithMeta;
        }
    }

    /**
     * One holder per dataset, filled by the loader and read by populateView and the row's click
     * handler.
     */
    static class DatasetItem {
        public Dataset dataset;
        boolean hasVisits;
        long takenCount;
        long measurementsCount;
        /**
         * A boxed Double, so null can mean that the area cannot be computed, which is different
         * from an area of 0.
         */
        Double totalPlantedArea;
    }

}
