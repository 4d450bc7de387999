/*
 * Presents the overview screen for one trial, site and visit. It loads an OverviewData with
 * persisted filters, draws it into an OverviewSwitchView held through a weak reference, and lets
 * the user edit one observation cell at a time through an ObservationEdit. Child screens such as
 * filters, plot layouts, picture editors, help and add-plot are opened through the Router, and
 * their callbacks flag a reload or write back into the current edit. Most handlers log an
 * analytics event first and then return early when the view, data or edit is missing. A reload
 * clears the open edit and visit edit, so cell indexes from before a reload are never reused.
 */
package com.belvania.fieldtrials.overview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel;
import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator;
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.managers.MediaProvider;
import com.belvania.fieldtrials.managers.SettingsInterface;
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface;
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;
import com.belvania.fieldtrials.overview.adddimension.AddDimensionPresenter;
import com.belvania.fieldtrials.overview.addplot.AddPlotPresenter;
import com.belvania.fieldtrials.overview.data.FactSaverInterface;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.data.OverviewDataProviderInterface;
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface;
import com.belvania.fieldtrials.overview.data.TraitActionHandlerInterface;
import com.belvania.fieldtrials.overview.data.TraitActionResult;
import com.belvania.fieldtrials.overview.data.VisitEdit;
import com.belvania.fieldtrials.overview.edit.BarcodeEditPresenter;
import com.belvania.fieldtrials.overview.edit.ObservationEditPresenter;
import com.belvania.fieldtrials.overview.edit.ObservationHelpPresenter;
import com.belvania.fieldtrials.overview.edit.PictureEditPresenter;
import com.belvania.fieldtrials.overview.edit.PictureFullscreenPresenter;
import com.belvania.fieldtrials.overview.edit.data.MultiPictureEdit;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.overview.edit.data.PictureEdit;
import com.belvania.fieldtrials.overview.filters.FiltersPresenter;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.overview.filters.model.PersistentFiltersStoreInterface;
import com.belvania.fieldtrials.overview.plotslayout.PlotsLayoutPresenter;
import com.belvania.fieldtrials.overview.plotslayout.VariableLengthPlotsLayoutPresenter;
import com.belvania.fieldtrials.overview.views.ChoiceImageFullscreenPresenter;
import com.belvania.fieldtrials.overview.views.OverviewSwitchView;
import com.belvania.fieldtrials.overview.views.OverviewView;
import com.belvania.fieldtrials.overview.views.PictureCancelledWarning;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface;
import com.belvania.fieldtrials.sync.api.data.SyncRequest;
import com.belvania.fieldtrials.synccheck.SyncCheckModel;
import com.belvania.fieldtrials.synccheck.SyncCheckPresenter;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.OnReady;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.Triple;

/**
 * Also listens to two SyncCheckModel instances and receives the result of the change-reason dialog
 * that confirmEdit opens.
 */
public class OverviewPresenter implements RouterPresenter, ObservationEditPresenter, SyncCheckModel.SyncCheckModelListener, ChangeReasonResultHandler {
    public static final String NAME = "overview";
    public static final String EXTRA_TRIAL_ID = "trial_id";
    public static final String EXTRA_SITE_ID = "site_id";
    public static final String EXTRA_VISIT_ID = "visit_id";
    public static final String EXTRA_START_AT_DIMENSION_IDS = "start_at_dimension_ids";
    public static final String EXTRA_PLOT_ID = "plot_id";

    /**
     * Passed to startQRReader, but onActivityResult tests the literal 1, so a change here has to
     * be made in both places.
     */
    public static int REQUEST_CODE_PLOT_QR = 1;

    /**
     * Marked ready in the constructor's load callback or after startEditing has fetched its edit;
     * open and setObservationFile hand their work to its run method.
     */
    private final OnReady onReady = new OnReady();
    private final OverviewDataProviderInterface overviewDataProvider;
    private final TrialDetailProviderInterface trialDetailProvider;
    private final OverviewVisitDataProviderInterface overviewVisitDataProvider;
    private final SettingsInterface settings;
    private final PersistentFiltersStoreInterface persistentFiltersStore;
    private final EvriVelAnalyticsInterface analytics;
    private final ResourceProviderInterface resourceProvider;
    private final TraitActionHandlerInterface traitActionHandler;
    private final GridIndexGenerator gridIndexGenerator;
    private final TraitLimitHandler traitLimitHandler;
    private final FactSaverInterface factSaver;
    private final DerivedTraitViewModel derivedTraitViewModel;
    private final Router router;
    private final SyncCheckModel syncOldUploadModel;
    /**
     * Banner handler for old observations: dismissing hides the banner through hideFor24Hours, and
     * confirming goes through onUploadObservations.
     */
    public final SyncCheckPresenter oldUploadPresenter = new SyncCheckPresenter() {
        @Override
        public void onDismissSyncCheck() {
            syncOldUploadModel.hideFor24Hours();
        }

        @Override
        public void onConfirmSyncCheck() {
            onUploadObservations();
        }
    };
    private final SyncCheckModel syncNewTrialsModel;
    /**
     * Banner handler for new trial definitions: on confirm, the second lambda receives the first
     * one's null result and resets the router to the trial list.
     */
    public final SyncCheckPresenter newTrialsPresenter = new SyncCheckPresenter() {
        @Override
        public void onDismissSyncCheck() {
            syncNewTrialsModel.hideFor24Hours();
        }

        @Override
        public void onConfirmSyncCheck() {
            Dao.fact.runThrowing(() -> {
                return null;
            }, (h) -> {
                router.resetToTrials();
            });
        }
    };
    /**
     * These three ids come from the constructor arguments and are fixed for the presenter's
     * lifetime; every reload uses them.
     */
    private final String trialId;
    private final String siteId;
    private final String visitId;
    /**
     * Reloaded from persistentFiltersStore on every reload; viewType holds 0 or 1 and is flipped
     * by toggleViewMode.
     */
    private PersistentFilters filters;
    /**
     * Every present method reads the view through getOverviewView or view.get and does nothing
     * once it has been cleared.
     */
    private WeakReference<OverviewSwitchView> view;
    /**
     * Null until the first load finishes, which is why most handlers check it before use.
     */
    private OverviewData data;
    /**
     * The single cell currently being edited, or null; its idx is written to the saved state so
     * editing can resume after recreation.
     */
    private ObservationEdit edit;
    /**
     * Set by changeDate and cleared by confirmChangeDate or by startLoading.
     */
    private VisitEdit visitEdit;
    /**
     * Set by the callbacks of the filters and plot layout screens and consumed by onReopened.
     */
    private boolean reloadOnBack = false;
    /**
     * Row dimension id handed back by a plot layout screen; it is scrolled to after the reload in
     * onReopened and then cleared.
     */
    private String scrollToPlotIdOnBack = null;
    /**
     * One-shot scroll target from the arguments; present clears it after the first render that has
     * both a view and data.
     */
    private List<String> startAtDimensionIds;
    private String startAtPlotId;
    private final Set<Integer> expandedColumnIndices;
    /**
     * Either 0 or 1, flipped by toggleHeaderMode and saved under "header_mode".
     */
    private int headerMode = 0;
    private final AppBarPresenter appBarPresenter;

    /**
     * The order is: store dependencies, read ids from args, restore header mode and edit index,
     * start the load, then register result listeners and the location receiver. Both the listeners
     * and the receiver are removed in leave.
     */
    public OverviewPresenter(
            OverviewDataProviderInterface overviewDataProvider,
            TrialDetailProviderInterface trialDetailProvider,
            OverviewVisitDataProviderInterface overviewVisitDataProvider,
            SettingsInterface settings,
            PersistentFiltersStoreInterface persistentFiltersStore,
            EvriVelAnalyticsInterface analytics,
            ResourceProviderInterface resourceProvider,
            TraitActionHandlerInterface traitActionHandler,
            GridIndexGenerator gridIndexGenerator,
            TraitLimitHandler traitLimitHandler,
            FactSaverInterface factSaver,
            DerivedTraitViewModel derivedTraitViewModel,
            Router router,
            SyncCheckModel syncOldUploadModel,
            SyncCheckModel syncNewTrialsModel,
            Bundle savedInstanceState,
            Bundle args
    ) {
        this.overviewDataProvider = overviewDataProvider;
        this.trialDetailProvider = trialDetailProvider;
        this.overviewVisitDataProvider = overviewVisitDataProvider;
        this.settings = settings;
        this.persistentFiltersStore = persistentFiltersStore;
        this.analytics = analytics;
        this.resourceProvider = resourceProvider;
        this.traitActionHandler = traitActionHandler;
        this.gridIndexGenerator = gridIndexGenerator;
        this.traitLimitHandler = traitLimitHandler;
        this.factSaver = factSaver;
        this.derivedTraitViewModel = derivedTraitViewModel;
        this.router = router;
        this.syncOldUploadModel = syncOldUploadModel;
        this.syncNewTrialsModel = syncNewTrialsModel;
        this.trialId = args.getString(EXTRA_TRIAL_ID);
        this.siteId = args.getString(EXTRA_SITE_ID);
        this.visitId = args.getString(EXTRA_VISIT_ID);
        this.startAtDimensionIds = args.getStringArrayList(EXTRA_START_AT_DIMENSION_IDS);
        this.startAtPlotId = args.getString(EXTRA_PLOT_ID);
        this.expandedColumnIndices = new HashSet<>();
        this.appBarPresenter = new AppBarRouterPresenter(router);

        // -1 means no edit to restore, which matches the default used when reading "edit_idx".
        int stateEditIdx = -1;
        if (savedInstanceState != null) {
            this.headerMode = savedInstanceState.getInt("header_mode");
            stateEditIdx = savedInstanceState.getInt("edit_idx", -1);
        }
        // Copied into an effectively final local so the reload lambda can capture it.
        int editIdx = stateEditIdx;

        // A restored edit index resumes editing with the accuracy check skipped, and startEditing
        // then marks onReady. Otherwise the screen is presented and marked ready right away.
        reload(() -> {
            if (editIdx >= 0) {
                onEditValue(editIdx, false);
            } else {
                present();
                onReady.ready();
            }
        });

        // Media results go to setObservationFile or onPictureCancelled, and other activity results
        // go to onActivityResult. leave pops them when the screen is exited.
        router.pushResultListeners(
                MediaProvider.resultListener(this::setObservationFile, this::onPictureCancelled),
                this::onActivityResult
        );

        // Each "on_location_changed" broadcast refreshes the accuracy indicator. The immediate
        // call does nothing until both a view and data exist.
        LocalBroadcastManager.getInstance(FieldTrialsApplication.getInstance()).registerReceiver(locationReceiver, new IntentFilter("on_location_changed"));
        onUpdateLocation();
    }

    /**
     * Default reload, which simply re-presents once data arrives.
     */
    private void reload() {
        reload(this::present);
    }

    /**
     * Fetches a fresh OverviewData inside a Dao.trial call and runs onLoaded after assigning it.
     * Filters are re-read first, so changes made in the filters screen take effect.
     */
    private void reload(Runnable onLoaded) {
        startLoading();
        this.filters = persistentFiltersStore.load(trialId);
        // While startAtDimensionIds is set, the stored filters are switched to viewType 1 and
        // saved, so the linear view also persists for later visits to this trial.
        if (this.startAtDimensionIds != null) {
            this.filters.viewType = 1; // Start in linear view
            this.filters.store(trialId);
        }
        Dao.trial.runThrowing(() -> {
            return overviewDataProvider.getOverviewData(
                    trialDetailProvider,
                    overviewVisitDataProvider,
                    analytics,
                    resourceProvider,
                    traitActionHandler,
                    factSaver,
                    gridIndexGenerator,
                    traitLimitHandler,
                    derivedTraitViewModel,
                    filters,
                    trialId,
                    siteId,
                    visitId
            );
        }, (data) -> {
            // Assigned before onLoaded runs so that callbacks such as scrollToPlot see the new
            // data.
            this.data = data;
            onLoaded.run();
        });
    }

    /**
     * On the first load data is null and nothing happens. Later loads mark the old data as loading
     * and drop edit and visitEdit, whose indexes may no longer match, before presenting the
     * loading state.
     */
    private void startLoading() {
        if (this.data != null) {
            this.data.startLoading();
            this.edit = null;
            this.visitEdit = null;
            present();
        }
    }

    /**
     * edit_idx is written only while a cell is open; the constructor reads it back with a default
     * of -1.
     */
    @Override
    public void save(Bundle outState) {
        outState.putInt("header_mode", this.headerMode);
        if (this.edit != null) {
            outState.putInt("edit_idx", this.edit.idx);
        }
    }

    /**
     * Builds a new view each time it is called, re-renders the current state into it, and starts
     * listening to both sync models. onHidden reverses the subscriptions.
     */
    @Override
    public View openView(Context context) {
        OverviewSwitchView overviewSwitchView = new OverviewSwitchView(context, null);
        this.view = new WeakReference<>(overviewSwitchView);
        overviewSwitchView.attach(this);
        present();
        syncOldUploadModel.subscribe(this);
        syncNewTrialsModel.subscribe(this);
        return overviewSwitchView;
    }

    /**
     * Stops sync-check callbacks while the screen is hidden; onReopened subscribes again.
     */
    @Override
    public void onHidden() {
        syncOldUploadModel.unsubscribe(this);
        syncNewTrialsModel.unsubscribe(this);
    }

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdateLocation();
        }
    };

    /**
     * Passes the current edit along so the view can show accuracy for the cell being edited.
     */
    private void onUpdateLocation() {
        OverviewView overviewView = getOverviewView();
        if (overviewView != null && data != null) {
            overviewView.updateLocationAccuracy(data, edit, router.currentLocation());
        }
    }

    /**
     * Reloads only if a child screen set reloadOnBack. The pending plot scroll runs after present
     * so the rows already exist when scrolling.
     */
    @Override
    public void onReopened() {
        syncOldUploadModel.subscribe(this);
        syncNewTrialsModel.subscribe(this);
        if (reloadOnBack) {
            reloadOnBack = false;
            reload(() -> {
                this.present();
                if (scrollToPlotIdOnBack != null) {
                    this.scrollToPlot(scrollToPlotIdOnBack);
                    scrollToPlotIdOnBack = null;
                }
            });
        }
    }

    @Override
    public void dispatchToMapViews(Consumer<MapView> cb) {
        OverviewView overviewView = getOverviewView();
        if (overviewView != null) {
            overviewView.dispatchToMapViews(cb);
        }
    }

    /**
     * With canStop and an open edit, the first back press confirms the edit and keeps the screen
     * (returns false), and a later press leaves. Leaving shows a toast if required measurements
     * are empty, unregisters the location receiver and pops the result listeners pushed in the
     * constructor.
     */
    @Override
    public boolean leave(boolean canStop) {
        if (canStop && edit != null) {
            confirmEdit(null);
            return false;
        } else {
            OverviewView overviewView = getOverviewView();
            if (overviewView != null && data != null && data.shouldShowMissingMeasurementWarning()) {
                Toast.makeText(overviewView.getContext(), R.string.some_required_measurements_are_empty, Toast.LENGTH_LONG).show();
            }
            LocalBroadcastManager.getInstance((FieldTrialsApplication.getInstance())).unregisterReceiver(locationReceiver);
            router.popResultListeners();
            return true;
        }
    }

    /**
     * Reopens a child screen by its target name, for example when navigation is restored. Each
     * branch runs only if the state it needs (data, edit or args) is present; next runs in every
     * case, inside the onReady callback.
     */
    @Override
    public void open(Router router, String target, Bundle args, Bundle state, Runnable next) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("opening_target", new HashMap<String, Object>() {{
            put("target", target);
        }}));

        onReady.run(() -> {
            if (data != null && target.equals("overview-filters")) {
                onOpenFilters();
            }
            if (this.edit != null && target.equals("observation_help")) {
                this.showHelp();
            }
            if (this.edit != null && target.equals("add-dimension")) {
                this.addChoice();
            }
            if (this.data != null && args != null && target.equals(AddPlotPresenter.NAME)) {
                onAddPlot(args.getInt("position"));
            }
            if (this.edit != null && args != null && target.equals("PictureFullscreenPresenter+Choice")) {
                showChoicePicture(args.getInt("choiceIdx"));
            }
            if (this.edit != null && target.equals("PictureFullscreenPresenter+Pic")) {
                showPictureValue();
            }
            if (this.edit != null && target.equals(PictureEditPresenter.NAME_EXTRA)) {
                onOpenExtraEdit(state);
            }
            if (this.edit != null && target.equals(PictureEditPresenter.NAME_PIC)) {
                showPictureEdit(state);
            }
            if (this.edit != null && target.equals("barcode_edit")) {
                showBarcodeEdit();
            }
            if (this.data != null && (target.equals("PlotsLayoutPresenter") || target.equals("VariableLengthPlotsLayoutPresenter"))) {
                onOpenPlotsOverview();
            }
            next.run();
        });
    }

    /**
     * When the filters screen calls back, it only sets reloadOnBack; the reload happens in
     * onReopened.
     */
    public void onOpenFilters() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("open_filters"));
        router.open(new FiltersPresenter(
                router,
                data.trial.id,
                data.getDatasets(),
                this.siteId,
                this.visitId,
                () -> reloadOnBack = true
        ), "overview-filters", null);
    }

    /**
     * The upload starts from the second lambda, after the first one's null result.
     */
    public void onUploadObservations() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("upload_observations"));
        Dao.fact.runThrowing(() -> {
            return null;
        }, (h) -> {
            router.startObservationsUpload();
        });
    }

    /**
     * Manual-layout trials use PlotsLayoutPresenter and all others use
     * VariableLengthPlotsLayoutPresenter. Both callbacks flag a reload and remember the selected
     * row for scrolling once the user returns.
     */
    public void onOpenPlotsOverview() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("open_plots_overview"));
        if (data == null) {
            return;
        }
        if (data.trial.isManualLayoutTrial()) {
            router.open(new PlotsLayoutPresenter(router, data.trial, data.siteId, (selectedRowDimensionId) -> {
                reloadOnBack = true;
                scrollToPlotIdOnBack = selectedRowDimensionId;
            }), "PlotsLayoutPresenter", null);
        } else {
            router.open(new VariableLengthPlotsLayoutPresenter(router, data.trial, data.siteId, (selectedRowDimensionId) -> {
                reloadOnBack = true;
                scrollToPlotIdOnBack = selectedRowDimensionId;
            }), "VariableLengthPlotsLayoutPresenter", null);
        }
    }

    /**
     * The scanned text comes back through onActivityResult.
     */
    public void onReadQR() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("read_qr"));
        router.startQRReader(REQUEST_CODE_PLOT_QR);
    }

    @Override
    public void onOpenExtraEdit() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("open_extra_edit"));
        onOpenExtraEdit(null);
    }

    /**
     * The state bundle is non-null only when open is reopening this screen; the public overload
     * passes null.
     */
    private void onOpenExtraEdit(Bundle state) {
        if (edit == null) {
            return;
        }
        String title = FieldTrialsApplication.getInstance().getString(R.string.add_pictures_or_comments);
        router.open(new PictureEditPresenter(router, state, title, edit.getExtraEdit()), PictureEditPresenter.NAME_EXTRA, null);
    }

    /**
     * The switch view needs only filters, but the inner overview view also needs data. After a
     * full update the one-shot start targets are scrolled to and cleared, and the sync banners are
     * refreshed.
     */
    private void present() {
        OverviewSwitchView overviewSwitchView = this.view == null ? null : this.view.get();
        if (overviewSwitchView == null) {
            return;
        }
        if (this.filters == null) {
            return;
        }
        overviewSwitchView.update(this.filters);
        OverviewView overviewView = getOverviewView();
        if (overviewView == null || this.data == null) {
            return;
        }
        overviewView.update(data, headerMode, expandedColumnIndices, edit, router.currentLocation());
        if (startAtDimensionIds != null) {
            scrollToPlot(startAtDimensionIds);
            startAtDimensionIds = null;
        }
        if (startAtPlotId != null) {
            scrollToPlot(startAtPlotId);
            startAtPlotId = null;
        }
        presentSyncWarnings();
    }

    /**
     * A lighter refresh that redraws only the edit area, used when just the open cell changed.
     */
    private void presentEdit() {
        OverviewView overviewView = getOverviewView();
        if (overviewView == null || this.data == null) {
            return;
        }
        overviewView.updateEdit(data, edit, router.currentLocation());
    }

    /**
     * Redraws only the cell values, without rebuilding the layout.
     */
    private void presentValues() {
        OverviewView overviewView = getOverviewView();
        if (overviewView == null || this.data == null) {
            return;
        }
        overviewView.updateValues(data);
    }

    /**
     * Returns null if the view was never opened, has been collected, or has no inner view yet.
     */
    private OverviewView getOverviewView() {
        if (this.view == null) return null;
        OverviewSwitchView overviewSwitchView = this.view.get();
        if (overviewSwitchView == null) return null;
        return overviewSwitchView.view;
    }

    /**
     * Flips between 0 and 1 and persists the result. For example, 0 becomes 1 and is logged as
     * "linear".
     */
    public void toggleViewMode() {
        if (this.filters == null) {
            return;
        }
        this.filters.viewType = this.filters.viewType == 0 ? 1 : 0;
        analytics.logEvent(new AnalyticEvents.TaskEvent("toggle_view_mode", new HashMap<String, Object>() {{
            put("view_type", filters.viewType == 0 ? "grid" : "linear");
        }}));
        this.filters.store(this.trialId);
        present();
    }

    /**
     * The loading indicator stays on until the data's callback runs; after that only the values
     * are redrawn.
     */
    public void calculateDerivedTraits() {
        OverviewView overviewView = getOverviewView();
        if (overviewView == null) {
            return;
        }
        overviewView.showLoading(true);
        present();
        this.data.calculateDerivedTraits(() -> {
            overviewView.showLoading(false);
            presentValues();
        });
    }

    /**
     * The need-sync flag is computed inside a Dao.trial call before the menu opens, together with
     * whether derived traits are waiting to be calculated.
     */
    public void onOpenGlobalMenu() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("open_global_menu"));
        Dao.trial.runThrowing(() -> {
            return SyncRequest.needSync(null);
        }, (needSync) -> {
            OverviewView overviewView = getOverviewView();
            if (overviewView != null) {
                overviewView.openGlobalMenu(needSync, data.hasDerivedTraitsToCalculate);
            }
        });
    }

    /**
     * The logged label is computed from headerMode before the flip: a value of 0 logs "compact"
     * and then becomes 1.
     */
    public void toggleHeaderMode() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("toggle_header_mode", new HashMap<String, Object>() {{
            put("header_mode", headerMode == 0 ? "compact" : "expanded");
        }}));
        this.headerMode = this.headerMode == 0 ? 1 : 0;
        present();
    }

    /**
     * After the copy is made and the data reloaded, the view scrolls to column idx + 1 of the same
     * row. For example, duplicating idx 3 scrolls to 4.
     */
    public void duplicate(int anchorRowIdx, int rowIdx, int idx) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("duplicate_row", new HashMap<String, Object>() {{
            put("row_idx", rowIdx);
            put("idx", idx);
        }}));
        startLoading();
        GeoJSONPoint point = router.currentLocation();
        data.duplicate(rowIdx, idx, point, () -> {
            reload(() -> {
                this.present();
                OverviewView overviewView = getOverviewView();
                if (overviewView != null) {
                    overviewView.scrollToColumn(data, anchorRowIdx, rowIdx, idx + 1);
                }
            });
        });
    }

    /**
     * This is only the first step: it counts what would be deleted and asks for confirmation.
     * confirmDelete does the actual deletion.
     */
    public void delete(int rowIdx, int idx) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("delete_row", new HashMap<String, Object>() {{
            put("row_idx", rowIdx);
            put("idx", idx);
        }}));
        data.countDelete(rowIdx, idx, (count) -> {
            OverviewView overviewView = getOverviewView();
            if (overviewView != null && data != null) {
                overviewView.showDeleteConfirm(rowIdx, idx, count);
            }
        });
    }

    /**
     * Runs the delete inside a Dao.trial call and then reloads with the default present.
     */
    public void confirmDelete(int rowIdx, int idx) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("confirm_delete", new HashMap<String, Object>() {{
            put("row_idx", rowIdx);
            put("idx", idx);
        }}));
        startLoading();
        Dao.trial.runThrowing(() -> {
            data.delete(rowIdx, idx);
        }, (Runnable) this::reload);
    }

    /**
     * Remembers which visit header is being changed so that confirmChangeDate knows where to write
     * the picked date.
     */
    public void changeDate(int visitHeaderIdx) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("change_date", new HashMap<String, Object>() {{
            put("visit_header_idx", visitHeaderIdx);
        }}));
        OverviewView overviewView = getOverviewView();
        if (overviewView == null || data == null) {
            return;
        }
        this.visitEdit = new VisitEdit(visitHeaderIdx);
        overviewView.showSelectDate(visitEdit.value(data));
    }

    /**
     * Ignored if no date change is pending, for example after a reload has cleared visitEdit.
     */
    public void confirmChangeDate(Date date) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("confirm_change_date"));
        if (data == null || visitEdit == null) {
            return;
        }
        visitEdit.update(data, date);
        visitEdit = null;
        present();
    }

    /**
     * A user tap always checks location accuracy; only internal retries pass false.
     */
    public void onEditValue(int idx) {
        onEditValue(idx, true);
    }

    /**
     * Cells that cannot be edited are ignored. Moving to a different cell confirms the current
     * edit first and opens the new one from the confirm callback, while tapping the open cell
     * again restarts its edit.
     */
    public void onEditValue(int idx, boolean checkAccuracy) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("edit_value", new HashMap<String, Object>() {{
            put("idx", idx);
        }}));
        if (data.cantEdit(idx)) {
            return;
        }
        if (edit != null && edit.idx != idx) {
            confirmEdit((ignored) -> startEditing(idx, checkAccuracy));
        } else {
            startEditing(idx, checkAccuracy);
        }
    }

    /**
     * If the cell wants a location check and accuracy is at WARNING level, a warning is shown and
     * editing stops. The warning's continue action re-enters with the check skipped. Otherwise the
     * cell is activated and drawn, auto-filled from the location, and its ObservationEdit is
     * fetched before focusing.
     */
    private void startEditing(int idx, boolean checkAccuracy) {
        GeoJSONPoint point = router.currentLocation();
        if (checkAccuracy && data.warnLocationAccuracy(idx)) {
            OverviewData.LocationAccuracyType locationAccuracyType = data.getLocationAccuracyType(point);
            if (locationAccuracyType.equals(OverviewData.LocationAccuracyType.WARNING)) {
                OverviewView overviewView = getOverviewView();
                if (overviewView != null) {
                    overviewView.locationAccuracyWarning().show(data.getLocationAccuracy(point), data.requiredLocationAccuracy(), locationAccuracyType, () -> onEditValue(idx, false));
                }
                return;
            }
        }
        data.activate(idx);
        present();
        data.autoFillValue(idx, point);
        Dao.trial.runThrowing(() -> {
            return ObservationEdit.fetch(data, idx, analytics);
        }, (edit) -> {
            this.edit = edit;
            presentEdit();
            OverviewView overviewView = getOverviewView();
            if (overviewView != null) {
                overviewView.focusEdit(point);
            }
            // This is also the ready signal for a restored edit started from the constructor.
            onReady.ready();
        });
    }

    /**
     * shouldStoreAndAskForChangeReason returns whether to store, whether a change reason is
     * needed, and a third value for the dialog. A needed reason defers storing to onChangeApproved
     * or onChangeCanceled. With a callback, the caller decides what follows; without one, editing
     * finishes here. An SQLException is logged and editing finishes without storing.
     */
    @Override
    public void confirmEdit(Consumer<Void> callback) {
        if (edit == null) {
            return;
        }
        analytics.logEvent(new AnalyticEvents.TaskEvent("confirm_edit"));
        Object value = this.edit.parsedValue();
        final int idx = this.edit.idx;
        try {
            Triple<Boolean, Boolean, Object> triple = this.data.shouldStoreAndAskForChangeReason(idx, value);
            Boolean shouldStore = triple.component1();
            Boolean askForReason = triple.component2();
            if (shouldStore) {
                if (askForReason) {
                    List<ChangeReason> changeReasons = this.data.getChangeReasons();
                    // requireNonNull throws if the view is gone, since the reason dialog can only
                    // be shown by the view.
                    Objects.requireNonNull(getOverviewView()).askForChangeReason(idx, triple.component3(), analytics, changeReasons, this, callback);
                } else {
                    this.data.storeFact(idx, value, router.currentLocation(), null);
                    if (callback != null) {
                        callback.accept(null);
                    } else {
                        finishEditing();
                    }
                }
            } else {
                if (callback != null) {
                    callback.accept(null);
                } else {
                    finishEditing();
                }
            }
        } catch (SQLException exception) {
            analytics.logEvent(new AnalyticEvents.ErrorEvent("check_change_reason_error", new HashMap<String, Object>() {{
                put("reason", exception.getMessage());
            }}));
            finishEditing();
        }
    }

    /**
     * With an open edit, a reload throws away unsaved changes because startLoading nulls the edit.
     * With no edit, this acts as the app bar back action.
     */
    @Override
    public void cancelEdit() {
        if (edit != null) {
            analytics.logEvent(new AnalyticEvents.TaskEvent("cancel_edit"));
            reload();
        } else {
            this.appBarPresenter.onBack();
        }
    }

    /**
     * edit is cleared even when data is null, so a failed state never leaves a cell stuck open.
     */
    private void finishEditing() {
        this.edit = null;
        if (data == null) {
            analytics.logEvent(new AnalyticEvents.ErrorEvent("overview_finish_editing_error", new HashMap<String, Object>() {{
                put("reason", "data object is null");
            }}));
            return;
        }
        data.deactivate();
        presentEdit();
        presentValues();
    }

    /**
     * Writes the value handed back by a cancelled change-reason dialog into the cell, stamped with
     * the current location.
     */
    private void resetValue(int index, Object value) {
        data.setValue(index, value, router.currentLocation());
    }

    /**
     * The next empty index is taken before confirming, while edit.idx is still valid. A negative
     * result means nothing is left, so editing ends.
     */
    @Override
    public void focusNext() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("focus_next"));
        OverviewView overviewView = getOverviewView();
        if (edit == null || data == null || overviewView == null) {
            return;
        }
        final int nextEmptyValueIdx = overviewView.nextEmptyValueIdx(data, edit.idx);
        confirmEdit((v) -> {
            if (nextEmptyValueIdx >= 0) {
                onEditValue(nextEmptyValueIdx);
            } else {
                finishEditing();
            }
        });
    }

    /**
     * Fetches an edit for any cell, not only the open one, so help can be shown without starting
     * to edit.
     */
    public void showHelp(int idx) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("show_help", new HashMap<String, Object>() {{
            put("idx", idx);
        }}));
        Dao.trial.runThrowing(() -> {
            return ObservationEdit.fetch(data, idx, analytics);
        }, this::showHelpForEdit);
    }

    /**
     * Only opens for an in-range choice that has an image. Picking a value in the fullscreen view
     * sets it as the input and moves on, as focusNext does.
     */
    @Override
    public void showChoicePicture(int choiceIdx) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("show_choice_picture", new HashMap<String, Object>() {{
            put("choice_idx", choiceIdx);
        }}));
        if (this.edit == null) {
            return;
        }
        List<Choice> choices = this.edit.choices();
        if (choiceIdx >= choices.size()) {
            return;
        }
        Choice choice = choices.get(choiceIdx);
        if (choice.image == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("choiceIdx", choiceIdx);
        ChoiceImageFullscreenPresenter presenter = new ChoiceImageFullscreenPresenter(
                new AppBarRouterPresenter(router),
                this.edit.title(),
                this.edit.choices(),
                choiceIdx,
                (value) -> {
                    this.updateInputValue(value);
                    this.focusNext();
                    return null;
                });

        router.open(presenter, "PictureFullscreenPresenter+Choice", args);
    }

    @Override
    public void showHelp() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("show_help_for_current_edit", new HashMap<String, Object>() {{
            put("edit", edit);
        }}));
        if (this.edit != null) {
            this.showHelpForEdit(this.edit);
        }
    }

    /**
     * Uses the edit it is given, which may be a freshly fetched one rather than the open edit.
     */
    private void showHelpForEdit(ObservationEdit edit) {
        router.open(new ObservationHelpPresenter(router, edit), "observation_help", null);
    }

    /**
     * Does nothing when the open cell has no file value yet.
     */
    private void showPictureValue() {
        if (this.edit == null) {
            return;
        }
        File file = this.edit.fileValue();
        if (file == null) {
            return;
        }
        router.open(new PictureFullscreenPresenter(router, this.edit.title(), file), "PictureFullscreenPresenter+Pic", null);
    }

    /**
     * The input-changing methods here all go through updatingEdit, so they do nothing without an
     * open edit and redraw both the edit and the values afterwards. Each passes the current
     * location to the edit.
     */
    @Override
    public void updateInputValue(String value) {
        updatingEdit((e) -> e.setInputValue(value, router.currentLocation()));
    }

    @Override
    public void updateBitmapValue(Bitmap value) {
        updatingEdit((e) -> e.setBitmapValue(value, router.currentLocation()));
    }

    @Override
    public void setMapCoordinate(int idx, double lat, double lng) {
        updatingEdit((e) -> e.setMapCoordinate(idx, lat, lng, router.currentLocation()));
    }

    @Override
    public void addMapCoordinate(double lat, double lng) {
        updatingEdit((e) -> e.addMapCoordinate(lat, lng, router.currentLocation()));
    }

    @Override
    public void removeMapCoordinate(int idx) {
        updatingEdit((e) -> e.removeMapCoordinate(idx, router.currentLocation()));
    }

    /**
     * Looks up the coordinate by idx in the open edit's shape and starts external navigation to
     * it.
     */
    @Override
    public void navigateToCoordinate(int idx) {
        LatLng latLng = edit.shapeValue().coords().get(idx);
        router.startMapNavigation(latLng);
    }

    @Override
    public void takePicture() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("take_picture"));
        requestPicture(false);
    }

    @Override
    public void selectPicture() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("select_picture"));
        requestPicture(true);
    }

    /**
     * fromGallery chooses between the gallery and the camera. The size comes from the edit, and
     * the file comes back through setObservationFile.
     */
    private void requestPicture(boolean fromGallery) {
        if (edit == null) {
            return;
        }
        MediaProvider mediaProvider = router.mediaProvider();
        if (mediaProvider != null) {
            mediaProvider.capturePhotoWithCancelCheck(edit.imgWidth(), edit.imgHeight(), fromGallery);
        }
    }

    @Override
    public void showPictureEdit() {
        showPictureEdit(null);
    }

    /**
     * A single-picture cell opens the fullscreen viewer, and a multi-picture cell opens the
     * picture editor. Any other edit type does nothing.
     */
    private void showPictureEdit(Bundle state) {
        if (edit != null) {
            if (edit.editType().equals(ObservationEdit.EditType.PICTURE)) {
                showPictureValue();
            } else if (edit.editType().equals(ObservationEdit.EditType.MULTI_PICTURES)) {
                MultiPictureEdit multiEdit = new MultiPictureEdit(edit);
                router.open(new PictureEditPresenter(router, state, edit.title(), new PictureEdit(data, edit.idx, multiEdit)), PictureEditPresenter.NAME_PIC, null);
            }
        }
    }

    /**
     * Deferred through onReady so that a file arriving while a restored edit is still loading is
     * applied once the edit exists. When the cell requires location accuracy and it is at WARNING
     * level, the picture is added only if the user continues past the warning.
     */
    private void setObservationFile(File file) {
        onReady.run(() -> {
            OverviewView overviewView = getOverviewView();
            GeoJSONPoint point = router.currentLocation();
            OverviewData.LocationAccuracyType locationAccuracyType = data.getLocationAccuracyType(point);
            updatingEdit(edit -> {
                if (data != null && overviewView != null && data.warnLocationAccuracy(edit.idx) && locationAccuracyType.equals(OverviewData.LocationAccuracyType.WARNING)) {
                    overviewView.locationAccuracyWarning().show(data.getLocationAccuracy(point), data.requiredLocationAccuracy(), locationAccuracyType, () -> edit.addPictureValue(file, router.currentLocation()));
                } else {
                    edit.addPictureValue(file, router.currentLocation());
                }
            });
        });
    }

    /**
     * The retry action repeats the same source: gallery or camera. The pending capture is cleared
     * only when a view is present to show the warning.
     */
    private void onPictureCancelled(Boolean fromGallery) {
        OverviewView overviewView = getOverviewView();
        if (overviewView != null) {
            Runnable retryAction = fromGallery ? this::selectPicture : this::takePicture;
            PictureCancelledWarning.show(overviewView.getContext(), retryAction);
            MediaProvider.unsetPendingCapture();
        }
    }

    @Override
    public void showBarcodeEdit() {
        if (this.edit == null) {
            return;
        }
        router.open(new BarcodeEditPresenter(router, edit), "barcode_edit", null);
    }

    /**
     * The new dimension comes back through onChoiceAdded.
     */
    @Override
    public void addChoice() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("add_choice"));
        if (edit == null) {
            return;
        }
        router.open(new AddDimensionPresenter(
                router,
                data.trial.id,
                edit.dmToAdd(),
                this::onChoiceAdded
        ), "add-dimension", null);
    }

    /**
     * Adds the dimension to the loaded data first, so its id is a valid value when it is set as
     * the input.
     */
    private void onChoiceAdded(Dimension dim) {
        if (data == null) {
            return;
        }
        data.addDimension(dim);
        this.updateInputValue(dim.getId());
    }

    /**
     * Nothing is added when there is no location or it cannot be converted to map coordinates. The
     * location's horizontal accuracy is stored with the point.
     */
    @Override
    public void addMapCurrentLocation() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("add_map_current_location"));
        updatingEdit((e) -> {
            GeoJSONPoint location = router.currentLocation();
            if (location != null) {
                LatLng latLng = location.toMapLatLng();
                if (latLng != null) {
                    e.addMapCoordinate(latLng.latitude, latLng.longitude, location.horizontal_accuracy, location);
                }
            }
        });
    }

    /**
     * The shared path for changes to the open edit: it applies the change and then redraws the
     * edit and the values.
     */
    private void updatingEdit(Consumer<ObservationEdit> cb) {
        if (this.edit == null) {
            return;
        }
        cb.accept(this.edit);
        presentEdit();
        presentValues();
    }

    /**
     * Stops early when plots cannot be added or the position has no plot id or reference id. The
     * position is kept in the args so open can rebuild the screen.
     */
    public void onAddPlot(int position) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("add_plot", new HashMap<String, Object>() {{
            put("position", position);
        }}));
        if (!data.canAddPlot()) {
            return;
        }
        String plotId = data.plotId(position);
        String referenceDDMId = data.referenceDDMId();
        if (plotId == null || referenceDDMId == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("position", position);
        router.open(new AddPlotPresenter(router, plotId, referenceDDMId, this::onPlotCreated), AddPlotPresenter.NAME, args);
    }

    /**
     * Reloads and then scrolls to the new plot, once its row exists.
     */
    private void onPlotCreated(String plotId) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("plot_created", new HashMap<String, Object>() {{
            put("plot_id", plotId);
        }}));
        reload(() -> {
            this.present();
            scrollToPlot(plotId);
        });
    }

    /**
     * Does nothing if the id matches no row or there is no view.
     */
    private void scrollToPlot(String plotId) {
        OverviewView overviewView = getOverviewView();
        Integer row = data.plotRowFromId(plotId);
        if (overviewView == null || row == null) return;
        overviewView.scrollToRow(data, row);
    }

    /**
     * Finds the row by a list of dimension ids instead of a plot id, for the start-at arguments.
     */
    private void scrollToPlot(List<String> dimensionIds) {
        OverviewView overviewView = getOverviewView();
        Integer row = data.plotRowFromDimensions(dimensionIds);
        if (overviewView == null || row == null) return;
        overviewView.scrollToRow(data, row);
    }

    /**
     * Shows the warning only at WARNING level; the continue action here is empty because there is
     * nothing to resume.
     */
    public void onLocationAccuracyClicked() {
        OverviewView overviewView = getOverviewView();
        if (overviewView == null || data == null) return;

        GeoJSONPoint point = router.currentLocation();
        OverviewData.LocationAccuracyType locationAccuracyType = data.getLocationAccuracyType(point);
        if (locationAccuracyType.equals(OverviewData.LocationAccuracyType.WARNING)) {
            overviewView.locationAccuracyWarning().show(data.getLocationAccuracy(point), data.requiredLocationAccuracy(), locationAccuracyType, () -> {
            });
        }
    }

    @Override
    public void onSyncCheckChanged() {
        presentSyncWarnings();
    }

    /**
     * Each banner takes its text resource and its model; the model tells the banner whether it
     * should show.
     */
    private void presentSyncWarnings() {
        OverviewView overviewView = getOverviewView();
        if (overviewView == null) return;
        overviewView.syncOldUploadView().update(R.string.there_are_old_observations_to_upload, syncOldUploadModel);
        overviewView.syncNewTrialsView().update(R.string.there_are_new_trial_definitions_available, syncNewTrialsModel);
    }

    /**
     * Only a click on the last header row toggles expansion. For example, with headerHeight 3 only
     * rowIdx 2 qualifies. The expanded set is kept in memory only and is not saved.
     */
    public void onHeaderClick(int rowIdx, int idx) {
        analytics.logEvent(new AnalyticEvents.TaskEvent("on_header_click", new HashMap<String, Object>() {{
            put("row_idx", rowIdx);
            put("idx", idx);
        }}));
        if (rowIdx + 1 == data.headerHeight()) {
            if (expandedColumnIndices.contains(idx)) {
                expandedColumnIndices.remove(idx);
            } else {
                expandedColumnIndices.add(idx);
            }
            present();
        }
    }

    /**
     * Reads the scanned plot id from the "extra_key_qr" extra.
     */
    private void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && data != null) {
            String qr = data.getStringExtra("extra_key_qr");
            handlePlotQrRead(qr);
        }
    }

    /**
     * A known plot id scrolls to its row; any other text shows an unrecognised-QR alert.
     */
    private void handlePlotQrRead(String plotId) {
        if (this.data.hasPlotWithId(plotId)) {
            this.scrollToPlot(plotId);
        } else {
            OverviewView overviewView = getOverviewView();
            if (overviewView == null) return;
            AlertDialogResData alertDialogResData = new AlertDialogResData(
                    R.string.qr_reader_unrecognized_qr,
                    R.string.qr_reader_no_plot_matches_in_current_trial_site,
                    true,
                    null,
                    R.string.ok,
                    null,
                    null
            );
            overviewView.showAlertDialog(alertDialogResData);
        }
    }

    /**
     * Shows a confirmation dialog naming the cell's measurement while the warning setting is on;
     * otherwise it fills right away and reloads. The index is captured before startLoading clears
     * the edit.
     */
    @Override
    public void copyAndFill() {
        if (edit == null) {
            return;
        }
        OverviewView overviewView = getOverviewView();
        if (overviewView == null) {
            return;
        }
        if (settings.getShowCopyAndFillWarning()) {
            overviewView.showConfirmCopyAndFillDialog(data.mm(edit.idx).name());
        } else {
            final int editIdx = edit.idx;
            startLoading();
            data.copyAndFill(editIdx, router.currentLocation(), this::reload);
        }
    }

    /**
     * Turns the warning setting off when neverShowAgain is true, then fills as copyAndFill would.
     */
    @Override
    public void confirmCopyAndFill(boolean neverShowAgain) {
        if (edit == null) {
            return;
        }
        settings.setShowCopyAndFillWarning(!neverShowAgain);
        final int editIdx = edit.idx;
        startLoading();
        data.copyAndFill(editIdx, router.currentLocation(), this::reload);
    }

    /**
     * Clears the error on the data and re-renders, which hides the dialog.
     */
    public void onDismissErrorDialog() {
        data.setErrorMessage(null);
        present();
    }

    /**
     * Applies the scanned barcode to the data and acts on each returned result. At most one error
     * dialog is shown per scan; later errors are skipped, not turned into sounds. Result types
     * other than the two handled here are ignored.
     */
    public void onBarcodeRead(String barcode) {
        OverviewView overviewView = getOverviewView();
        if (overviewView == null || this.data == null) {
            return;
        }
        List<TraitActionResult> results = this.data.onBarcodeRead(barcode, router.currentLocation());

        boolean errorShown = false;
        for (TraitActionResult result : results) {
            switch (result.getAction().type) {
                case "play_sound": {
                    if (result.getErrorMessage() != null && !errorShown) {
                        overviewView.showErrorDialog(
                                resourceProvider.getString(R.string.error),
                                resourceProvider.getString(result.getErrorMessage())
                        );
                        errorShown = true;
                    } else if (result.getValue() instanceof Integer) {
                        overviewView.playSound((Integer) result.getValue());
                    }
                    break;
                }
                case "set_value": {
                    if (result.getErrorMessage() != null && !errorShown) {
                        overviewView.showErrorDialog(
                                resourceProvider.getString(R.string.error),
                                resourceProvider.getString(result.getErrorMessage())
                        );
                        errorShown = true;
                    } else {
                        this.presentValues();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stores the open edit's parsed value with the chosen reason code and ends editing before
     * calling the callback, so a follow-up such as focusNext starts from a clean state.
     */
    @Override
    public void onChangeApproved(ChangeReason reason, Consumer<Void> callback) {
        if (edit == null || data == null) {
            analytics.logEvent(new AnalyticEvents.ErrorEvent("change_reason_approval_error", new HashMap<String, Object>() {{
                put("reason", (data == null ? "data" : "edit") + " object is null");
            }}));
            return;
        }
        Object value = edit.parsedValue();
        final int idx = edit.idx;

        data.storeFact(idx, value, router.currentLocation(), reason.getCode());
        finishEditing();
        if (callback != null) {
            callback.accept(null);
        }
    }

    /**
     * Puts the given value back into the cell, ends editing without storing, and then runs the
     * callback.
     */
    @Override
    public void onChangeCanceled(int index, Object value, Consumer<Void> callback) {
        resetValue(index, value);
        finishEditing();
        if (callback != null) {
            callback.accept(null);
        }
    }

    /**
     * The chosen file arrives through the media result listener registered in the constructor.
     */
    @Override
    public void selectFile() {
        analytics.logEvent(new AnalyticEvents.TaskEvent("select_file"));
        MediaProvider mediaProvider = router.mediaProvider();
        if (mediaProvider != null) {
            mediaProvider.requestFile();
        }
    }

    /**
     * Opens the open cell's file externally, if the cell has one.
     */
    @Override
    public void openFile() {
        if (edit == null) {
            return;
        }
        File file = edit.fileValue();
        if (file != null) {
            router.openFile(file);
        }
    }
}
