/*
 * Shows a trial's observation datasets in a Compose screen and sends a tapped dataset on to the
 * right next screen. onCreate reads trial_id and site_id from the arguments and builds a
 * MeasurementSession for the trial. onViewCreated then observes that session's state flow as
 * LiveData tied to the view lifecycle. Each loaded state with data rebinds the Compose content,
 * with openDataset as the click handler. openDataset logs analytics, picks one of four
 * destinations from the group's flags, and starts it with request code 1.
 */
package app.selection;

import app.chart.DataState;
import app.chart.MeasurementList;
import app.chart.ObservationGroup;

import app.session.MeasurementSession;
import app.session.MeasurementSessionFactory;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;

import app.messages.android.Logger;

import siteselection.TrialDatasetScreenKt;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

import fragments.BaseFragment;

import androidx.lifecycle.FlowLiveDataConversions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ComposeView;

import util.ListUtils;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.DimensionSelectionActivity;
import com.belvania.fieldtrials.activities.MeasurementActivity;
import com.belvania.fieldtrials.activities.SiteSelectionActivity;
import com.belvania.fieldtrials.router.ScreenRouter;

public class TrialDatasetListFragment extends BaseFragment {

    private final AnalyticsEventSink eventLogger = KoinJavaComponent.<AnalyticsEventSink>inject(AnalyticsEventSink.class).getValue();

    /**
     * Set in onCreate only when arguments exist, and read in onViewCreated, which depends on
     * onCreate having run first.
     */
    private MeasurementSession datasetViewModel;
    private Integer trialId;
    /**
     * Null when no site was given; a null site lets the force-site-selection branch fire and
     * leaves dimension_ids out of the intents.
     */
    private String siteId;

    private ComposeView composeView;

    public TrialDatasetListFragment() {
        // Required empty public constructor
    }

    public static TrialDatasetListFragment newInstance(Integer trialId, String siteId) {
        TrialDatasetListFragment fragment = new TrialDatasetListFragment();
        Bundle args = new Bundle();
        args.putInt("trial_id", trialId);
        args.putString("site_id", siteId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loading, error and data-less states are ignored, so the screen keeps whatever list it last
     * showed until a state with data arrives.
     */
    private void onDatasetsLoaded(DataState<MeasurementList> state) {
        if (state.isLoading()) {
            return;
        }
        if (state.isError()) {
            return;
        }

        MeasurementList list = state.getDataOrNull();
        if (list == null) {
            return;
        }

        // Bind the Compose screen with the dataset list and the click handler
        TrialDatasetScreenKt.bindContent(
                composeView,
                list.getObservationDataSets(),
                group -> openDataset(group)
        );
    }

    /**
     * Returns Unit because it is passed to bindContent as the Kotlin click lambda. The branches
     * are checked in order, so a group with scheduled visits always goes to the overview, whatever
     * its other flags are.
     */
    private Unit openDataset(final ObservationGroup group) {
        // The tap event is logged for every dataset opened, before the task event that names the
        // chosen path.
        eventLogger.trackEvent(new AnalyticEvent.TapEvent(ScreenName.DATASET_SELECTION, "open_dataset", new DatasetSelectionEvent(this, group)));
        if (group.getHasScheduledVisits()) {
            eventLogger.trackEvent(new AnalyticEvent.TaskEvent("open_dataset_on_overview", new DatasetOverviewEvent(this, group)));
            ScreenRouter.openOverviewForResult(getActivity(), trialId, siteId, 1);
        } else if (group.getShouldForceSiteSelection() && siteId == null) {
            eventLogger.trackEvent(new AnalyticEvent.TaskEvent("open_dataset_force_site_selection", new DatasetForceSiteEvent(this, group)));
            Logger.log("TrialDatasetListFragment", "opening dataset, forcing site selection: " + group.getId());
            Intent intent = new Intent(getContext(), SiteSelectionActivity.class);
            intent.putExtra("dataset_id", group.getId());
            intent.putExtra("dataset_name", group.getName());
            startActivityForResult(intent, 1);
        } else if (group.getShouldSkipDimensionSelection()) {
            eventLogger.trackEvent(new AnalyticEvent.TaskEvent("open_dataset_skipping_dimensions", new DatasetSkipDimensionsEvent(this, group)));
            Logger.log("TrialDatasetListFragment", "opening dataset, skipping dimensions: " + group.getId());
            Intent intent = new Intent(getContext(), MeasurementActivity.class);
            intent.putExtra("dataset_id", group.getId());
            if (siteId != null) {
                intent.putStringArrayListExtra("dimension_ids", ListUtils.toStringArrayList(group.buildSiteList(siteId)));
            }
            startActivityForResult(intent, 1);
        } else {
            eventLogger.trackEvent(new AnalyticEvent.TaskEvent("open_dataset_dimension_selection", new DatasetDimensionEvent(this, group)));
            Logger.log("TrialDatasetListFragment", "opening dataset: " + group.getId());
            Intent intent = new Intent(getContext(), DimensionSelectionActivity.class);
            intent.putExtra("dataset_id", group.getId());
            intent.putExtra("dataset_name", group.getName());
            if (siteId != null) {
                intent.putStringArrayListExtra("dimension_ids", ListUtils.toStringArrayList(group.buildSiteList(siteId)));
            }
            startActivityForResult(intent, 1);
        }

        return Unit.INSTANCE;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Compose view for the dataset list screen
        composeView = view.findViewById(R.id.compose_datasets);

        // Observe the session state as LiveData to get DataState<MeasurementList>
        FlowLiveDataConversions.asLiveData(datasetViewModel.getStateFlow())
                .observe(getViewLifecycleOwner(), this::onDatasetsLoaded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both ids stay null and no session is created.
        if (getArguments() != null) {
            trialId = getArguments().getInt("trial_id");
            siteId = getArguments().getString("site_id");
            MeasurementSessionFactory datasetViewModelFactory = KoinJavaComponent.<MeasurementSessionFactory>inject(MeasurementSessionFactory.class).getValue();
            // The factory builds a session from the trial id alone; siteId is not part of it.
            datasetViewModel = datasetViewModelFactory.invoke(trialId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_datasets, container, false);
    }
}
