/*
 * Runs the observation-entry screen for one trial, site and visit. runWhenReady loads a
 * TrialDataController into observationData and keeps it. The presenter holds at most one
 * MeasurementEditor (currentEdit) for the cell being edited. View callbacks change that editor
 * through runWithEdit, which then rebinds the view. confirmEdit decides whether a change reason is
 * needed, then saves through the controller and closes the edit or continues. Sub-screens are
 * pushed on the ScreenRouter, and restored targets and picture results go through actionQueue,
 * which is released by the first edit or refresh. The constructor and close register and release
 * listeners, createView attaches the view, and resume and pause attach this object to the two
 * expiry timers.
 */
package observation;

import kotlin.Triple;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;

import app.fieldtrials.plots.PlotSelectPresenter;
import app.fieldtrials.plots.PlotsLayoutPresenter;

import views.OverviewContainerView;
import views.ObservationView;
import views.ChoiceImageFullscreenPresenter;
import com.belvania.fieldtrials.overview.views.PictureCancelledWarning;

import screens.ActionListener;

import app.chart.FactLocationModel;
import app.chart.Severity;

import app.plot.filter.ViewType;

import com.belvania.fieldtrials.backend.db.models.Dimension;
import app.models.FactMeasurementValue;

import com.belvania.fieldtrials.session.SessionInterface;

import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.router.ScreenRouter;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;

import java.util.Objects;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.belvania.fieldtrials.overview.data.VisitEdit;

import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;

import com.belvania.fieldtrials.overview.adddimension.AddDimensionPresenter;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import app.valdalor.CameraScreenController;
import com.belvania.fieldtrials.overview.edit.ObservationHelpPresenter;
import app.valdalor.PicturePresenter;
import app.valdalor.PhotoViewController;
import app.valdalor.VideoPlayerScreen;
import app.valdalor.ObservationEditPresenter;

import app.picture.MeasurementEditor;
import app.picture.MultiPictureItemList;
import app.picture.PictureEditor;
import app.picture.BitmapLoader;

import app.filter.ui2.FiltersPresenter;

import app.media.MediaProvider;
import app.media.Settings;


import com.belvania.fieldtrials.overview.addplot.AddPlotPresenter;

import siteselection.SiteSelectionCoroutines;

import app.trial.TrialDataController;

import app.trial2.TrialExpiryTimer;
import app.trial2.Lifecycle;

import com.belvania.fieldtrials.utils.OnReady;
import com.belvania.fieldtrials.utils.Dao;
import app.messages.android.ChangeObserver;
import app.messages.android.PendingJob;

import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.appbar.AppBarPresenter;

import app.changereason.ChangeReasonOption;

/**
 * ChangeReasonCallback is implemented so confirmEdit can pass this object to the change reason
 * dialog. ExpiryListener lets the two timers call onExpired, which rebinds the sync-check views.
 */
public class ObservationPresenter implements ObservationEditPresenter, ActionListener, TrialExpiryTimer.ExpiryListener, ChangeReasonCallback {
    private final AppBarPresenter backStack;
    /**
     * Raw set of column indices, toggled only by clicks on the last header row and passed to
     * showObservation on every refresh.
     */
    private final Set selectedRows;
    private final Settings settings;
    private final AnalyticsEventSink analytics;
    /**
     * Null whenever no cell is being edited, and most edit actions return without effect in that
     * case. It is set only by createEdit and cleared by clearEdit, cancelEdit and
     * clearSelectionForLoad.
     */
    private MeasurementEditor currentEdit;
    private final BitmapLoader pictureStore;
    private final ScreenRouter router;
    private final Integer trialId;
    /**
     * Set in createView. getView returns null before that or once the container has been
     * collected, so every view-facing method checks the result first.
     */
    private WeakReference viewRef;
    private final String siteId;

    /**
     * Bound to the first sync-check view in bindHeaderFooter, and its expiry is extended by
     * headerListener.stop.
     */
    private final TrialExpiryTimer headerPresenter;
    private final String visitId;
    /**
     * Created by changeDateAt and consumed by confirmChangeDate, so a date confirm without a prior
     * changeDateAt does nothing.
     */
    private VisitEdit dateChanger;
    /**
     * One-shot scroll target from the launch arguments. refreshView applies it once and then nulls
     * it, and while it is set onDataLoaded switches the controller to the LINEAR view.
     */
    private List startDimensionIds;
    private final TrialExpiryTimer editPresenter;
    /**
     * One-shot plot to scroll to, applied and nulled by refreshView in the same way as
     * startDimensionIds.
     */
    private String plotId;
    /**
     * restoreScreen and queuePictureTaken hand their work to run(). ready() is called once an edit
     * has been created or, when there is no index to restore, after the first refresh.
     */
    private final OnReady actionQueue = new OnReady();
    /**
     * Set by callbacks from the filters and plots screens while they are on top. resume consumes
     * it together with pendingPlotId.
     */
    private boolean needsRefresh = false;
    private String pendingPlotId = null;


    /**
     * Subscription to changed value indices made in onDataLoaded, cancelled and nulled in close.
     */
    private PendingJob pendingTask;
    /**
     * Stays null until the first load finishes, because onDataLoaded assigns it only inside the
     * reload callback.
     */
    private TrialDataController observationData;

    /**
     * Request code for the QR reader, used both by readQrCode and by the match in
     * onQrActivityResult.
     */
    public static int REQUEST_CODE_PLOT_QR = 1;
    /**
     * Receives the local "on_location_changed" broadcast so the menu is rebound with the new
     * location. It is registered in the constructor and unregistered in close.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindView();
        }
    };
    /**
     * Either 0 or 1: toggleHeaderMode flips it, saveState stores it and the constructor restores
     * it.
     */
    private int headerMode = 0;
    /**
     * The added dimension's id is written into the open edit through setText. Without an open
     * edit, runWithEdit makes that step a no-op.
     */
    private void onDimensionAdded(Dimension dimension) {
        if (observationData == null) return;
        observationData.addDimension(dimension);
        setText(dimension.getId());
    }

    /**
     * args must be non-null, because every key is read from it. Bundle.getInt yields 0 for a
     * missing trial_id.
     */
    public ObservationPresenter(SessionInterface session, Settings settings, AnalyticsEventSink analytics, BitmapLoader pictureStore, ScreenRouter router, TrialExpiryTimer headerPresenter, TrialExpiryTimer editPresenter, Bundle savedState, Bundle args) {
        this.settings = settings;
        this.analytics = analytics;
        this.pictureStore = pictureStore;
        this.router = router;
        this.headerPresenter = headerPresenter;
        this.editPresenter = editPresenter;
        trialId = args.getInt("trial_id");
        siteId = args.getString("site_id");
        visitId = args.getString("visit_id");
        startDimensionIds = args.getStringArrayList("start_at_dimension_ids");
        plotId = args.getString("plot_id");
        selectedRows = new HashSet();
        backStack = new AppBarRouterPresenter(router);
        // -1 means no edit to reopen, and it is also the default when saved state lacks edit_idx.
        int editIndex = -1;

        if (savedState != null) {
            headerMode = savedState.getInt("header_mode");
            editIndex = savedState.getInt("edit_idx", -1);
        }
        // Copied into a final local so the lambda below can capture it.
        final int restoredIndex = editIndex;
        // observationData is still null here, so this call starts the load. After the load,
        // onEditIndexSelected either reopens the saved cell or refreshes and releases actionQueue.
        runWhenReady(() -> onEditIndexSelected(restoredIndex));
        // The media handler routes a picture file to queuePictureTaken and a boolean to
        // showConfirmPrompt. The third lambda receives activity results such as the QR scan.
        router.addResultListener(MediaProvider.createResultHandler((index, file) -> queuePictureTaken((Integer) index, (File) file), granted -> showConfirmPrompt((Boolean) granted)), (requestCode, resultCode, intent) -> onQrActivityResult(requestCode, resultCode, intent));
        LocalBroadcastManager.getInstance(FieldTrialsApplication.getInstance()).registerReceiver(locationReceiver, new IntentFilter("on_location_changed"));
        // No view exists yet at this point, since viewRef is still null, so this returns without
        // effect.
        bindView();
    }

    /**
     * Like the other apply helpers, passes the router's current location along with the change.
     * The location may be null, which callers elsewhere check for.
     */
    private void applyStringValue(String value, MeasurementEditor edit) {
        edit.setInputValue(value, router.getCurrentLocation());
    }

    public void readQrCode() {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("read_qr"));
        router.openQrReader(REQUEST_CODE_PLOT_QR);
    }

    private void applyLocation(int index, double latitude, double longitude, MeasurementEditor edit) {
        edit.moveCoordinate(index, latitude, longitude, router.getCurrentLocation());
    }

    private void applyCoordinates(double latitude, double longitude, MeasurementEditor edit) {
        edit.addPoint(latitude, longitude, router.getCurrentLocation());
    }

    private void applyPicture(MeasurementEditor edit, File file) {
        edit.setFile(file, router.getCurrentLocation());
    }

    /**
     * Applies the picture at once unless data and view exist, the cell is editable and the
     * severity is WARNING. In that case the picture is applied only from the accuracy dialog's
     * confirm action.
     */
    private void applyPictureWithWarning(ObservationView view, Severity severity, Double accuracy, File file, MeasurementEditor edit) {
        if (observationData == null || view == null || !observationData.canEditCell(edit.valueIndex) || !severity.equals(Severity.WARNING)) {
            applyPicture(edit, file);
        } else {
            view.getAccuracyDialog().show(observationData.toInt(accuracy), observationData.getDecimalPlaces(), severity, () -> applyPicture(edit, file));
        }
    }

    /**
     * Expects observationData to be loaded. The view and severity are read before runWithEdit, so
     * the warning reflects the location at the time the result arrives.
     */
    private void onPictureTaken(File file) {
        ObservationView view = getView();
        GeoJSONPoint point = router.getCurrentLocation();
        Double accuracy = point != null ? point.horizontal_accuracy : null;
        Severity severity = observationData.getCellStatus(accuracy);
        runWithEdit(edit -> applyPictureWithWarning(view, severity, accuracy, file, (MeasurementEditor) edit));
    }

    /**
     * Goes through actionQueue, the same queue restoreScreen uses, so a picture result that
     * arrives early is handled in the same order as restored screens.
     */
    private void queuePictureTaken(Integer index, File file) {
        actionQueue.run(() -> onPictureTaken(file));
    }

    /**
     * Writes the picked choice, then confirms and moves on via focusNext. Returns null as the
     * Kotlin Unit result.
     */
    private Unit onChoicePicked(String value) {
        setText(value);
        focusNext();
        return null;
    }

    private void showHelp(MeasurementEditor edit) {
        router.pushScreen(new ObservationHelpPresenter(router, observationData.fetchEdit(edit.valueIndex)), ObservationHelpPresenter.NAME, null);
    }

    private void onRefreshRequested(Void result) {
        refreshView();
    }

    /**
     * Re-enters editValue with checkLocation false, so after the user accepts the accuracy warning
     * the check in selectEditRow is not shown again.
     */
    private void editRowDeferred(int index) {
        editValue(index, false);
    }

    /**
     * Runs after createRow completes, so the editor opens only once the new row exists.
     */
    private Unit startEditAt(int index, GeoJSONPoint point) {
        createEdit(index, point);
        actionQueue.ready();
        return null;
    }

    private Unit onRefreshAndReturn() {
        refreshView();
        return null;
    }

    /**
     * Same as onRefreshAndReturn except that it returns Unit.INSTANCE rather than null.
     */
    private Unit refreshAndReturnDone() {
        refreshView();
        return Unit.INSTANCE;
    }

    private void applyBitmap(Bitmap bitmap, MeasurementEditor edit) {
        edit.saveSignature(bitmap, router.getCurrentLocation());
    }

    /**
     * Ignores other request codes and a null intent. The scanned text is read from the
     * "extra_key_qr" extra.
     */
    private void onQrActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_PLOT_QR && intent != null) {
            onQrCodeScanned(intent.getStringExtra("extra_key_qr"));
        }
    }

    /**
     * A null reason sends a null code, and a missing location sends a null location. The refresh
     * after confirmValue waits for runWhenReady.
     */
    private void startWithReason(int index, ChangeReasonOption reason) {
        final GeoJSONPoint point = router.getCurrentLocation();
        observationData.confirmValue(index, point == null ? null : point.toFactLocationModel(), reason != null ? reason.getCode() : null, () -> refreshDeferredReturn());
    }

    private void showExtraEdit(Bundle bundle) {
        if (currentEdit == null) return;
        String title = FieldTrialsApplication.getInstance().getString(R.string.new_dim);
        router.pushScreen(new PicturePresenter(router, bundle, title, currentEdit.getPictureEditor()), PicturePresenter.TAG_EXTRA, null);
    }
    /**
     * Opens the editor for a cell. With checkLocation set and the cell editable, a WARNING
     * severity shows the accuracy dialog and returns without opening anything. Accepting the
     * dialog retries through editRowDeferred, and nothing happens if the view is gone. Otherwise
     * the cell is selected and rendered, and the editor is created either now or after a new row
     * has been made.
     */
    private void selectEditRow(int index, boolean checkLocation) {
        GeoJSONPoint point = router.getCurrentLocation();
        if (checkLocation && observationData.canEditCell(index)) {
            Double accuracy = (point != null) ? point.horizontal_accuracy : null;
            Severity severity = observationData.getCellStatus(accuracy);
            if (severity.equals(Severity.WARNING)) {
                ObservationView view = getView();

                if (view != null) {
                    view.getAccuracyDialog().show(observationData.toInt(accuracy), observationData.getDecimalPlaces(), severity, () -> editRowDeferred(index));
                }
                return;
            }

        }
        observationData.selectCell(index);
        refreshView();
        // When the cell needs a new row, creating the edit and releasing actionQueue wait for
        // createRow's callback, which is why this branch returns early.
        if (observationData.requiresNewRow(index)) {
            FactLocationModel location = point != null ? point.toFactLocationModel() : null;
            observationData.createRow(index, location, () -> startEditAt(index, point));
            return;
        }
        createEdit(index, point);
        actionQueue.ready();
    }

    /**
     * Binds the new editor before calling setEditPoint, so the view already shows the edit when
     * the point arrives.
     */
    private void createEdit(int index, GeoJSONPoint point) {
        currentEdit = MeasurementEditor.create(observationData, index, analytics);
        bindEdit();
        final ObservationView view = getView();
        if (view != null) {
            view.setEditPoint(point);
        }
    }

    /**
     * currentEdit is nulled first so the rebinding below shows no editor. With no data, the only
     * effect is the error event.
     */
    private void clearEdit() {
        currentEdit = null;
        if (observationData == null) {
            analytics.trackEvent(new AnalyticEvent.ErrorEvent("overview_finish_editing_error", new HashMap() {
                {
                    put("reason", "data object is null");
                }
            }));
        } else {
            observationData.stopEditing();
            bindEdit();
            bindData();
        }
    }

    /**
     * Returns null if createView has not run or the container has been collected.
     */
    private ObservationView getView() {
        final Reference ref = viewRef;
        if (ref == null) return null;
        final OverviewContainerView container = (OverviewContainerView) ref.get();
        if (container == null) return null;
        return container.contentView;
    }

    /**
     * Expects observationData loaded. A code that matches a plot scrolls to it, and any other code
     * shows the no-match alert if a view exists.
     */
    private void onQrCodeScanned(String code) {
        if (observationData.containsPlot(code)) {
            selectDimensionById(code);
            return;
        }
        ObservationView view = getView();
        if (view == null) return;
        view.showAlertDialog(new AlertDialogResData(R.string.qr_scan_no_match_title, R.string.qr_scan_no_match_description, true, null, R.string.qr_scan_no_match_return_button, null, null));
    }

    /**
     * The boolean picks which capture to retry from the warning: true for the gallery, false for
     * the camera. The media progress indicator is hidden either way.
     */
    private void showConfirmPrompt(Boolean fromGallery) {
        ObservationView view = getView();
        if (view == null) return;
        Runnable onChoice = fromGallery ? this::selectPicture : this::takePicture;
        PictureCancelledWarning.show(view.getContext(), onChoice);
        MediaProvider.hideProgress();
    }

    /**
     * While the copy-and-fill warning setting is on, the note dialog is shown instead of
     * confirming. applyReasonChange later stores the opposite of the dialog's dontAskAgain flag.
     */
    private void applyToCurrentEditWithChange(int index, ObservationView view, ChangeReasonOption reason) {
        if (settings.isShowCopyAndFillWarning()) {
            view.showNoteDialog(observationData.getChangeReasonOptions(index), reason);
        } else {
            startWithReason(index, reason);
        }
    }

    private void onPlotCreated(String createdPlotId) {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("plot_created", new HashMap() {
            {
            put("plot_id", createdPlotId);
            }
        }));
        // Goes through runWhenReady, so the controller is reloaded with the new plot before the
        // screen scrolls to it.
        runWhenReady(() -> selectPlotFromId(createdPlotId));
    }

    /**
     * Does nothing without a location or when toMapLatLng yields null. Otherwise the point is
     * added together with its horizontal accuracy.
     */
    private void applyMapLocation(MeasurementEditor edit) {
        GeoJSONPoint point = router.getCurrentLocation();
        if (null == point) return;
        LatLng latLng = point.toMapLatLng();
        if (latLng != null) {
            edit.addAccuratePoint(latLng.latitude, latLng.longitude, point.horizontal_accuracy, point);
        }
    }

    /**
     * Rebinds only the menu, and needs both a view and loaded data.
     */
    private void bindView() {
        final ObservationView view = getView();
        if (view == null || observationData == null) return;
        view.updateMenu(observationData,
                currentEdit,
                router.getCurrentLocation());
    }

    /**
     * Completion of startSaving: hides the progress shown there and rebinds the data on the same
     * view.
     */
    private Unit resetViewState(ObservationView view) {
        view.setProgressVisible(false);
        bindData();
        return null;
    }

    private Unit refreshDeferredReturn() {
        refreshDeferred();
        return null;
    }

    /**
     * Main render. It sets the layout mode from the trial type, draws the grid, applies the
     * one-shot scroll targets and binds the sync views. startDimensionIds is scrolled to before
     * plotId, so when both are set the plot's scroll happens last. Each target is nulled so later
     * refreshes do not scroll back.
     */
    private void refreshView() {
        OverviewContainerView container = viewRef == null ? null : (OverviewContainerView) viewRef.get();
        if (container == null || observationData == null) return;
        container.setLayoutMode(observationData.getTrialType());
        final ObservationView view = getView();
        if (view == null || observationData == null) return;
        view.showObservation(observationData, headerMode, selectedRows, currentEdit, router.getCurrentLocation());
        if (startDimensionIds != null) {
            selectDimensionFromList(startDimensionIds);
            startDimensionIds = null;
        }
        if (plotId != null) {
            selectDimensionById(plotId);
            plotId = null;
        }
        bindHeaderFooter();
    }

    private Unit refreshDeferredUnit() {
        runWhenReady(() -> refreshView());
        return Unit.INSTANCE;
    }

    private void bindEdit() {
        final ObservationView view = getView();
        if (view == null || observationData == null) return;
        view.bindSelection(observationData,
                currentEdit,
                router.getCurrentLocation());
    }

    /**
     * With onDone the caller continues, for example by opening the next cell. Without it, the edit
     * is closed.
     */
    private Unit acceptOrClear(Consumer onDone) {
        if (onDone != null) {
            onDone.accept(null);
        } else {
            clearEdit();
        }
        return null;
    }

    /**
     * Binds the two sync-check views to their timers on each refresh and on every onExpired call.
     */
    private void bindHeaderFooter() {
        ObservationView view = getView();
        if (view == null) return;
        view.getSyncCheckView().bind(R.string.there_are_old_observations_to_upload, headerPresenter);
        view.getSecondarySyncCheck().bind(R.string.there_are_new_trial_definitions_available, editPresenter);
    }

    /**
     * Completion of deleteRow: shows the range dialog with the value the controller reports as
     * removed.
     */
    private Unit onRowRemoved(int row, int column, Integer removed) {
        ObservationView view = getView();
        if (view == null || observationData == null) return Unit.INSTANCE;
        view.showRangeDialog(row, column, removed);
        return Unit.INSTANCE;
    }

    private void bindData() {
        final ObservationView view = getView();
        if (view == null || observationData == null) return;
        view.setData(observationData);
    }

    private void refreshDeferred() {
        runWhenReady(() -> refreshView());
    }

    /**
     * Scrolls to column + 1. For example, duplicating at column 2 scrolls to column 3.
     */
    private void onRowDuplicated(int position, int row, int column) {
        refreshView();
        ObservationView view = getView();
        if (view == null) return;
        view.scrollToEntry(observationData, position, row, column + 1);
    }

    // Loads the trial data on first use, then runs the action.
    private void runWhenReady(Runnable runnable) {
        // Every call first goes through clearSelectionForLoad. With data already loaded, that
        // starts a reload and drops the open edit and any pending date change before the runnable
        // runs synchronously.
        clearSelectionForLoad();
        if (observationData == null) {
            // The error callback does nothing, so after a failed load the runnable never runs and
            // observationData stays null.
            SiteSelectionCoroutines.loadTrialData(CoroutineScopeKt.MainScope(), trialId, siteId, visitId, loaded -> onDataLoaded(runnable, loaded), error -> Unit.INSTANCE);
        } else {
            runnable.run();
        }
    }

    private Unit runDuplicateWhenReady(int position, int row, int column) {
        runWhenReady(() -> onRowDuplicated(position, row, column));
        return Unit.INSTANCE;
    }

    /**
     * Without an open edit or a media provider, nothing is requested. The request is tagged with
     * the cell's value index.
     */
    private void openPictureChooser(boolean fromGallery) {
        if (this.currentEdit != null) {
            MediaProvider media = this.router.getSiteContext();
            if (media != null) {
                // The dataset's picture size: getMaxValue is its width, getMinValue its height.
                media.takePhotoWithId(this.currentEdit.getMaxValue(), this.currentEdit.getMinValue(), fromGallery, this.currentEdit.valueIndex);
            }
        }
    }

    /**
     * next comes from focusNext's adapter lookup. A negative position means there is no next cell,
     * so the edit is just closed.
     */
    private void onNextConfirmed(final int index, Void result) {
        if (index >= 0) {
            editRowAndSave(index);
        } else {
            clearEdit();
        }
    }

    private void discardChange(int index, Object value) {
        observationData.discardChange(index);
    }

    /**
     * Called once the first load is done. A restored index reopens that cell, which releases
     * actionQueue through selectEditRow. Otherwise the screen is drawn and the queue is released
     * here.
     */
    private void onEditIndexSelected(int index) {
        if (index >= 0) {
            editValue(index, false);
        } else {
            refreshView();
            actionQueue.ready();
        }
    }

    /**
     * Requires currentEdit to be non-null, because valueIndex is read before anything else.
     * onBackPressed checks this before calling.
     */
    private void cancelEdit() {
        int index = this.currentEdit.valueIndex;
        if (this.observationData != null) {
            this.observationData.discardChange(index);
            this.observationData.stopEditing();
        }

        this.currentEdit = null;
        this.refreshView();
    }

    private Unit openAddPlot(Bundle bundle, String plotId, String referenceId) {
        router.pushScreen(new AddPlotPresenter(router, plotId, referenceId, created -> onPlotCreated(created)), AddPlotPresenter.NAME, bundle);
        return Unit.INSTANCE;
    }

    /**
     * A plot id the controller cannot place gives a null index, and then no scroll happens.
     */
    private void selectDimensionById(String id) {
        ObservationView view = this.getView();
        Integer index = this.observationData.indexOfPlot(id);

        if (view != null && index != null) {
            view.scrollToItem(this.observationData, index);
        }

    }

    /**
     * Unlike acceptOrClear, this always closes the edit and then also continues with onDone when
     * one is given.
     */
    private Unit discardAndAccept(Consumer onDone) {
        this.clearEdit();
        if (onDone != null) {
            onDone.accept(null);
        }

        return null;
    }

    private void selectDimensionFromList(List list) {
        ObservationView view = this.getView();
        Integer index = this.observationData.indexOfDimensions(list);

        if (view != null && index != null) {
            view.scrollToItem(this.observationData, index);
        }

    }

    private void onEditConfirmed(int index, boolean checkLocation, Void result) {
        selectEditRow(index, checkLocation);
    }

    // Applies the action to the current edit and rebinds the view.
    private void runWithEdit(Consumer action) {
        MeasurementEditor edit = this.currentEdit;
        if (edit == null) {
            return;
        }
        action.accept(edit);
        bindEdit();
        bindData();
    }

    /**
     * Expects observationData loaded. It passes the visibility flag from loadGlobalMenu together
     * with the controller's menu items.
     */
    private Unit setGlobalMenu(Boolean visible) {
        ObservationView view = getView();
        if (view != null) {
            view.updatePopupMenu(visible, this.observationData.getMenuItems());
        }


        return Unit.INSTANCE;
    }

    /**
     * A single picture opens fullscreen, and multiple pictures open the picture list editor. Any
     * other value type, or no open edit, does nothing.
     */
    private void openPictureEdit(Bundle bundle) {
        if (this.currentEdit != null) {
            if (this.currentEdit.getValueType().equals(MeasurementEditor.ValueType.PICTURE)) {
                openPictureFullscreen();
            } else if (this.currentEdit.getValueType().equals(MeasurementEditor.ValueType.MULTI_PICTURES)) {
                MultiPictureItemList items = new MultiPictureItemList(this.currentEdit);
                this.router.pushScreen(new PicturePresenter(this.router, bundle, this.currentEdit.getLabel(), new PictureEditor(this.observationData, this.currentEdit.valueIndex, items)), PicturePresenter.TAG_PICTURES, null);
            }
        }

    }

    /**
     * Only records the choice from the fixed plot layout. resume later reloads and scrolls to it.
     */
    private void deferPlotSelection(String selectedPlotId) {
        needsRefresh = true;
        pendingPlotId = selectedPlotId;
    }

    /**
     * Same deferral as deferPlotSelection, used by the variable-length plot selector.
     */
    private void deferVariablePlotSelection(String selectedPlotId) {
        needsRefresh = true;
        pendingPlotId = selectedPlotId;
    }

    private void openPictureFullscreen() {
        if (this.currentEdit != null) {
            java.io.File file = this.currentEdit.getFile();
            if (file != null) {
                this.router.pushScreen(new PhotoViewController(this.router, this.currentEdit.getLabel(), file), "PictureFullscreenPresenter+Pic", null);
            }
        }

    }

    private void selectPlotFromId(String selectedPlotId) {
        this.refreshView();
        selectDimensionById(selectedPlotId);
    }

    /**
     * Only acts when data is already loaded. The reload's callback refreshes the view, and the
     * open edit and date change are dropped at once.
     */
    private void clearSelectionForLoad() {
        TrialDataController data = observationData;
        if (data != null) {
            data.reload(() -> onRefreshAndReturn());
            currentEdit = null;
            dateChanger = null;
        }
    }

    /**
     * Runs from resume after the reload. It refreshes, then scrolls to the plot chosen on the
     * plots screen, if any, and clears it.
     */
    private void applyPendingPlot() {
        refreshView();
        String pending = pendingPlotId;
        if (pending != null) {
            selectDimensionById(pending);
            pendingPlotId = null;
        }
    }

    private void onUploadDone(Object result) {
        router.startSync();
    }

    private void onFiltersChanged() {
        needsRefresh = true;
    }

    /**
     * Re-opens the screen named by a restored target tag, using the same tags that pushScreen
     * received. Each branch also needs its own condition, such as an open edit or loaded data.
     * done runs whether or not any tag matched.
     */
    private void dispatchTarget(String target, Bundle args, Bundle state, Runnable done) {
        if (observationData != null && target.equals("overview-filters")) {
            openFilters();
        }
        if (currentEdit != null && target.equals("observation_help")) {
            showHelpForCurrentEdit();
        }
        if (currentEdit != null && target.equals("add-dimension")) {
            addChoice();
        }
        // position comes from the bundle that addPlotAt saved with the add-plot screen.
        if (observationData != null && args != null && target.equals(AddPlotPresenter.NAME)) {
            addPlotAt(args.getInt("position"));
        }
        if (currentEdit != null && args != null && target.equals("PictureFullscreenPresenter+Choice")) {
            showChoicePicture(args.getInt("choiceIdx"));
        }
        if (currentEdit != null && target.equals("PictureFullscreenPresenter+Pic")) {
            openPictureFullscreen();
        }
        if (currentEdit != null && target.equals(PicturePresenter.TAG_EXTRA)) {
            showExtraEdit(state);
        }
        if (currentEdit != null && target.equals(PicturePresenter.TAG_PICTURES)) {
            openPictureEdit(state);
        }
        if (currentEdit != null && target.equals("barcode_edit")) {
            editBarcode();
        }
        if (observationData != null && target.equals("PlotsLayoutPresenter")) {
            openPlotsOverview();
        }
        done.run();
    }

    /**
     * Only a change to the open edit's own value index updates the selected location shown on the
     * map.
     */
    private Unit onValueChanged(Integer index) {
        MeasurementEditor edit = currentEdit;
        if (edit != null && edit.valueIndex == index.intValue()) {
            ObservationView view = getView();
            if (view != null) {
                view.setSelectedLocation(currentEdit);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Starts watching changed indices before the reload. The returned job is kept so close can
     * cancel it.
     */
    private Unit onDataLoaded(Runnable runnable, TrialDataController data) {
        pendingTask = ChangeObserver.observe(data.getChangedIndices(), CoroutineScopeKt.MainScope(), changed -> onValueChanged(changed));
        if (startDimensionIds != null) {
            data.setViewType(ViewType.LINEAR, () -> Unit.INSTANCE);
        }
        // The view reads the controller's grid, so the controller is handed to it once the grid is loaded.
        data.reload(() -> {
            observationData = data;
            runnable.run();
            return null;
        });
        return Unit.INSTANCE;
    }

    private void applyChoice(int index, MeasurementEditor edit) {
        edit.setChoice(index, router.getCurrentLocation());
    }

    /**
     * Returns without saving when no view exists. Progress stays visible until save's callback
     * runs resetViewState.
     */
    public void startSaving() {
        ObservationView view = getView();
        if (view == null) return;
        view.setProgressVisible(true);
        refreshView();
        observationData.save(() -> resetViewState(view));
    }

    /**
     * Opens the add-plot screen only when the controller allows it and both the plot id at that
     * position and the selected index are known. The position is saved in the bundle so
     * dispatchTarget can replay it.
     */
    public void addPlotAt(final int position) {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("add_plot", new HashMap() {
            {
                put("position", position);
            }
        }));
        if (this.observationData.canAddPlot()) {
            String id = observationData.getPlotIdAt(position);
            String selected = observationData.getSelectedIndex();
            if (id != null && selected != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                openAddPlot(bundle, id, selected);
            }
        }

    }

    /**
     * Remembers which visit header is being changed and shows its current date. Nothing happens
     * without a view or loaded data.
     */
    public void changeDateAt(final int headerIndex) {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("change_date", new HashMap() {
            {
                put("visit_header_idx", headerIndex);
            }
        }));
        ObservationView view = this.getView();
        if (view != null && observationData != null) {
            dateChanger = new VisitEdit(headerIndex);
            view.setDate(dateChanger.value(observationData.getData()));
        }

    }

    public void setFactLocation(String id) {
        if (this.getView() != null && observationData != null) {
            final GeoJSONPoint point = this.router.getCurrentLocation();
            observationData.updateFactLocation(id, point == null ? null : point.toFactLocationModel());
        }

    }

    /**
     * The refresh runs before dateChanger is cleared. A confirm with no prior changeDateAt only
     * logs the event.
     */
    public void confirmChangeDate(Date date) {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("confirm_change_date"));
        if (observationData != null && dateChanger != null) {
            dateChanger.update(observationData.getData(), date);
            onRefreshRequested(null);
            dateChanger = null;
        }

    }

    /**
     * Choosing don't-ask-again turns the setting off, so the next applyToCurrentEditWithChange
     * goes straight to startWithReason.
     */
    public void applyReasonChange(boolean dontAskAgain, ChangeReasonOption reason) {
        if (currentEdit == null) return;
        settings.setShowCopyAndFillWarning(!dontAskAgain);
        startWithReason(currentEdit.valueIndex, reason);
    }

    /**
     * The block passed to runThrowing returns null. Its result callback starts a sync through the
     * router.
     */
    public void uploadObservations() {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("upload_observations"));
        Dao.fact.runThrowing(() -> null, result -> onUploadDone(result));
    }

    public void resetData() {
        observationData.reset();
        refreshView();
    }

    public void confirmDelete(final int row, final int column) {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("confirm_delete", new HashMap() {
            {
                put("row_idx", row);
                put("idx", column);
            }
        }));
        // The refresh waits for runWhenReady, which reloads the controller first.
        observationData.deleteEntry(row, column, () -> refreshDeferredUnit());
    }

    /**
     * Unlike editRowDeferred, this passes checkLocation true, so the accuracy warning can appear.
     */
    public void editRowAndSave(int index) {
        this.editValue(index, true);
    }

    /**
     * Ends the open edit. A validation error only logs, leaving the edit open and never calling
     * onDone. The Triple holds whether the value changed, whether a reason is needed, and the
     * value itself. A change that needs a reason goes to the dialog, with this object handling the
     * reply. A change without one saves and then continues, and an unchanged value continues or
     * closes at once.
     */
    public void confirmEdit(Consumer onDone) {
        if (this.currentEdit != null) {
            this.analytics.trackEvent(new AnalyticEvent.TaskEvent("confirm_edit"));
            if (this.currentEdit.getError() != null) {
                this.analytics.trackEvent(new AnalyticEvent.TaskEvent("confirm_edit_validation_error", new HashMap() {
                    {
                        put("error", currentEdit.getError());
                    }
                }));
            } else {
                final int index = this.currentEdit.valueIndex;
                try {
                    Triple check = observationData.checkChangeReason(index);
                    Boolean changed = (Boolean) check.getFirst();
                    Boolean needsReason = (Boolean) check.getSecond();
                    if (changed) {
                        if (needsReason) {
                            ObservationView view = getView();
                            // A missing view throws here, and the catch below then logs the error,
                            // closes the edit and calls onDone.
                            Objects.requireNonNull(view);
                            view.showChangeReasonDialog(index, (FactMeasurementValue) check.getThird(), analytics, observationData.getReasonOptions(), this, onDone);
                        } else {
                            final GeoJSONPoint point = router.getCurrentLocation();
                            observationData.saveValue(index, point == null ? null : point.toFactLocationModel(), null, null,  () -> acceptOrClear(onDone));
                        }
                    } else if (onDone != null) {
                        onDone.accept(null);
                    } else {
                        this.clearEdit();
                    }
                } catch (Exception error) {
                    this.analytics.trackEvent(new AnalyticEvent.ErrorEvent("check_change_reason_error", new HashMap() {
                        {
                            put("reason", error.getMessage());
                        }
                    }));
                    // A failed check ends the edit here; every other branch ends it itself (after the save, or from the
                    // change reason dialog, which needs the edit still open).
                    this.clearEdit();
                    if (onDone != null) {
                        onDone.accept(null);
                    }
                }
            }
        }
    }

    /**
     * Read-only or locked cells are ignored. With another cell open, that cell is confirmed first
     * and this one is selected only from the confirm callback. A validation error on the open cell
     * therefore leaves the selection where it was.
     */
    public void editValue(final int index, final boolean checkLocation) {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("edit_value", new HashMap() {
            {
                put("idx", index);
            }
        }));
        if (!this.observationData.isReadOnly(index) && !this.observationData.isLocked(index)) {
            if (this.currentEdit == null || this.currentEdit.valueIndex == index) {
                this.selectEditRow(index, checkLocation);
            } else {
                this.confirmEdit(result -> onEditConfirmed(index, checkLocation, (Void) result));
            }
        }

    }

    public void deleteRow(final int row, final int column) {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("delete_row", new HashMap() {
            {
                put("row_idx", row);
                put("idx", column);
            }
        }));
        this.observationData.deleteRow(row, column, removed -> onRowRemoved(row, column, removed));
    }

    /**
     * Only clicks on the last header row toggle a column. For example, with 3 header rows, only
     * row 2 toggles. column is boxed to an Integer for the set operations.
     */
    public void onHeaderClick(final int row, final int column) {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("on_header_click", new HashMap() {
            {
                put("row_idx", row);
                put("idx", column);
            }
        }));
        if (row + 1 == observationData.getHeaderRowCount()) {
            if (selectedRows.contains(column)) {
                selectedRows.remove(column);
            } else {
                selectedRows.add(column);
            }
            refreshView();
        }
    }

    /**
     * Shows the accuracy dialog only at WARNING severity, with an empty confirm action.
     */
    public void showLocationWarning() {
        final ObservationView view = getView();
        if (view == null || observationData == null) return;
        final GeoJSONPoint point = router.getCurrentLocation();
        final Double accuracy = point == null ? null : point.horizontal_accuracy;
        Severity severity = observationData.getCellStatus(accuracy);
        if (severity == Severity.WARNING) {
            view.getAccuracyDialog().show(observationData.toInt(accuracy), observationData.getDecimalPlaces(), severity, () -> {}
        );
        }
    }

    public void duplicateRow(final int position, final int row, final int column) {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("duplicate_row", new HashMap() {
            {
                put("row_idx", row);
                put("idx", column);
            }
        }));
        final GeoJSONPoint point = router.getCurrentLocation();
        // Scrolling to the copy waits for runWhenReady, so it happens after the reload.
        observationData.duplicateRow(row, column, point == null ? null : point.toFactLocationModel(), () -> runDuplicateWhenReady(position, row, column));
    }

    /**
     * Expects observationData loaded. The filters screen's callback only sets needsRefresh, and
     * resume applies the change.
     */
    public void openFilters() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("open_filters"));
        this.router.pushScreen(new FiltersPresenter(this.router, observationData.getFilters(),
                observationData.getFilterOptions(),
                this.siteId,
                this.visitId,
                observationData.getVisitFilters(this.visitId), () -> onFiltersChanged()), "overview-filters", null);
    }

    public void openGlobalMenu() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("open_global_menu"));
        this.observationData.loadGlobalMenu(visible -> setGlobalMenu(visible));
    }

    /**
     * The analytics event is sent before the null check. The fixed and the variable layout are
     * pushed under different tags.
     */
    public void openPlotsOverview() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("open_plots_overview"));
            if (this.observationData == null) return;
            if (this.observationData.hasFixedPlotLayout()) {
                this.router.pushScreen(new PlotsLayoutPresenter(this.router, observationData.getPlotsLayout(), selected -> deferPlotSelection((String) selected)), "PlotsLayoutPresenter", null);
            } else {
                this.router.pushScreen(new PlotSelectPresenter(this.router, observationData.getPlotsLayout(), selected -> deferVariablePlotSelection((String) selected)), "VariableLengthPlotsLayoutPresenter", null);
            }

    }

    @Override
    public void onExpired() {
        bindHeaderFooter();
    }

    /**
     * Re-adds the listeners removed in pause. A pending filter or plot change triggers a reload
     * and then applyPendingPlot.
     */
    @Override
    public void resume() {
        headerPresenter.addListener(this);
        editPresenter.addListener(this);
        if (needsRefresh) {
            needsRefresh = false;
            runWhenReady(() -> applyPendingPlot());
        }
    }

    /**
     * Drops the unsaved change and closes the edit before the caller continues with onDone.
     */
    @Override
    public void onReasonCanceled(int index, Object value, Consumer onDone) {
        discardChange(index, value);
        clearEdit();
        if (onDone != null) {
            onDone.accept(null);
        }
    }

    @Override
    public void selectPicture() {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("select_picture"));
        openPictureChooser(true);
    }

    @Override
    public void showVideo() {
        MeasurementEditor edit = currentEdit;
        if (edit != null) {
            File file = edit.getFile();
            if (file != null) {
                router.pushScreen(new VideoPlayerScreen(currentEdit.getLabel(), file, new AppBarRouterPresenter(router)), "VideoFullscreen", null);
            }
        }
    }

    @Override
    public void forEachMapView(Consumer onDone) {
        ObservationView view = this.getView();
        if (view != null) {
            view.setEditorListener(onDone);
        }


    }

    /**
     * The event records the current edit object, even when it is null. Help opens only with an
     * open edit.
     */
    @Override
    public void showHelpForCurrentEdit() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("show_help_for_current_edit", new HashMap() {
            {
                put("edit", currentEdit);
            }
        }));
        if (this.currentEdit != null) {
            this.showHelp(this.currentEdit);
        }

    }

    /**
     * Saves with the chosen reason code, then closes the edit and continues. The data check comes
     * first in the error event, so when both objects are null the event names data.
     */
    @Override
    public void onReasonSelected(int index, ChangeReasonOption reason, Consumer onDone) {
        if (this.currentEdit != null && observationData != null) {
            final GeoJSONPoint point = router.getCurrentLocation();
            observationData.saveValue(index, point == null ? null : point.toFactLocationModel(), reason.getCode(), null, () -> discardAndAccept(onDone));
        } else {
            this.analytics.trackEvent(new AnalyticEvent.ErrorEvent("change_reason_approval_error", new HashMap() {
                {
                    put("reason", (observationData == null ? "data" : "edit") + " object is null");
                }
            }));
        }
    }

    @Override
    public void editPictures() {
        this.openPictureEdit(null);
    }

    @Override
    public void selectChoice(int index) {
        runWithEdit(edit -> applyChoice(index, (MeasurementEditor) edit));
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        runWithEdit(edit -> applyBitmap(bitmap, (MeasurementEditor) edit));
    }

    /**
     * Only a choice within the list that has an image opens fullscreen.
     */
    @Override
    public void showChoicePicture(final int choiceIndex) {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("show_choice_picture", new HashMap() {
            {
                put("choice_idx", choiceIndex);
            }
        }));
        if (this.currentEdit != null) {
            List list = this.currentEdit.getChoices();
            if (choiceIndex < list.size() && ((Choice) list.get(choiceIndex)).image != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("choiceIdx", choiceIndex);
                // Position among the choices that have a picture.
                int index = 0;
                boolean done = false;

                for (int i = 0; !done; ++i) {
                    if (i >= choiceIndex || i >= list.size()) {
                        done = true;
                    } else if (((Choice) list.get(i)).image != null) {
                        ++index;
                    }
                }

                ChoiceImageFullscreenPresenter presenter = new ChoiceImageFullscreenPresenter(new AppBarRouterPresenter(this.router), this.currentEdit.getLabel(), this.currentEdit.getChoices(), index, picked -> onChoicePicked(picked));
                this.router.pushScreen(presenter, "PictureFullscreenPresenter+Choice", bundle);
            }
        }

    }

    @Override
    public void restoreScreen(ScreenRouter source, final String target, Bundle args, Bundle state, Runnable done) {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("opening_target", new HashMap() {
            {
                put("target", target);
            }
        }));
        // Queued on actionQueue, so a restored screen is not re-opened before the first edit or
        // refresh has released the queue.
        this.actionQueue.run(() -> dispatchTarget(target, args, state, done));
    }

    /**
     * Any open edit is cancelled, and its change discarded, instead of leaving the screen. Only
     * with no edit open does back navigate.
     */
    @Override
    public void onBackPressed() {
        if (this.observationData != null) this.observationData.stopEditing();
        if (this.currentEdit != null) {
            this.analytics.trackEvent(new AnalyticEvent.TaskEvent("cancel_edit"));
            cancelEdit();
        } else {
            this.backStack.onBack();
        }

    }

    @Override
    public void setCoordinate(final int index, final double latitude, final double longitude) {
        this.runWithEdit(edit -> applyLocation(index, latitude, longitude, (MeasurementEditor) edit));
    }

    @Override
    public void takePicture() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("take_picture"));
        this.openPictureChooser(false);
    }

    @Override
    public void selectFile() {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("select_file"));
        MediaProvider media = router.getSiteContext();
        if (media != null) {
            media.pickDocument();
        }

    }

    /**
     * edit_idx is written only while editing. The constructor reads -1 when it is absent, which
     * means no edit.
     */
    @Override
    public void saveState(Bundle bundle) {
        bundle.putInt("header_mode", headerMode);
        if (currentEdit != null) {
            bundle.putInt("edit_idx", currentEdit.valueIndex);
        }

    }

    @Override
    public void setText(String value) {
        runWithEdit(edit -> applyStringValue(value, (MeasurementEditor) edit));
    }

    @Override
    public void takeVideo() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("take_video"));
        if (this.currentEdit != null) {
            MediaProvider media = this.router.getSiteContext();
            if (media != null) {
                media.recordVideo();
            }
        }

    }

    /**
     * Asks for a reason only when checkChangeReason's second element says so. A chosen reason goes
     * to applyToCurrentEditWithChange, where the note dialog may still intervene. The completion
     * consumer passed here is empty, and cancelling discards the change and closes the edit.
     */
    @Override
    public void submitEdit() {
        if (this.currentEdit != null) {
            final ObservationView view = this.getView();
            if (view != null) {
                Triple check = this.observationData.checkChangeReason(this.currentEdit.valueIndex);
                Boolean needsReason = (Boolean) check.getSecond();
                final FactMeasurementValue value = (FactMeasurementValue) check.getThird();
                if (needsReason) {
                    view.showChangeReasonDialog(this.currentEdit.valueIndex, value, this.analytics, this.observationData.getReasonOptions(), new ChangeReasonCallback() {
                        @Override
                        public void onReasonCanceled(int index, Object discarded, Consumer onDone) {
                            discardChange(index, discarded);
                            clearEdit();
                        }

                        @Override
                        public void onReasonSelected(int index, ChangeReasonOption reason, Consumer onDone) {
                            applyToCurrentEditWithChange(index, view, reason);
                        }
                    }, ignored -> {});
                } else {
                    applyToCurrentEditWithChange(this.currentEdit.valueIndex, view, null);
                }
            }
        }

    }

    @Override
    public void openFile() {
        if (this.currentEdit != null) {
            java.io.File file = this.currentEdit.getFile();
            if (file != null) {
                this.router.openFile(file);
            }

        }
    }

    @Override
    public void focusNext() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("focus_next"));
        ObservationView view = this.getView();
        if (this.currentEdit != null && this.observationData != null && view != null) {
            // The next position is read before confirmEdit, because confirming may clear
            // currentEdit.
            final int next = view.getAdapterPosition(this.observationData, this.currentEdit.valueIndex);
            this.confirmEdit(result -> onNextConfirmed(next, (Void) result));
        }

    }

    @Override
    public void addCurrentLocation() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("add_map_current_location"));
        runWithEdit(edit -> applyMapLocation((MeasurementEditor) edit));
    }

    @Override
    public void pause() {
        headerPresenter.removeListener(this);
        editPresenter.removeListener(this);
    }

    /**
     * The container is held only through a weak reference. refreshView returns early here if the
     * data has not loaded yet.
     */
    @Override
    public View createView(Context context) {
        OverviewContainerView container = new OverviewContainerView(context, null);
        viewRef = new WeakReference(container);
        container.setPresenter(this);
        refreshView();
        headerPresenter.addListener(this);
        editPresenter.addListener(this);
        return container;
    }

    public void toggleHeaderMode() {
        analytics.trackEvent(new AnalyticEvent.TaskEvent("toggle_header_mode", new HashMap() {
            {
                // Logs the mode before it is flipped, so mode 0 is logged as "compact".
                put("header_mode", headerMode == 0 ? "compact" : "expanded");
            }
        }));
        headerMode = headerMode == 0 ? 1 : 0;
        refreshView();
    }

    @Override
    public void addChoice() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("add_choice"));
        if (this.currentEdit == null) {
            return;
        }
        // The dimension screen gets the trial id and the dimensions the controller offers for the
        // open cell. The added dimension comes back through onDimensionAdded.
        this.router.pushScreen(new AddDimensionPresenter(this.router, observationData.getData().trial.id, observationData.getData().mm(this.currentEdit.valueIndex).dmToAdd(), added -> onDimensionAdded(added)), AddDimensionPresenter.NAME, null);
    }

    public void toggleViewMode() {
        if (observationData == null) return;
        ViewType current = observationData.getTrialType();
        // Any type other than GRID switches to GRID, and GRID switches to LINEAR.
        final ViewType next = current == ViewType.GRID ? ViewType.LINEAR : ViewType.GRID;
        analytics.trackEvent(new AnalyticEvent.TaskEvent("toggle_view_mode", new HashMap() {
            {
                put("view_type", next.getValue() == 0 ? "grid" : "linear");
            }
        }));
        observationData.setViewType(next, () -> refreshAndReturnDone());
    }

    @Override
    public void setPosition(double latitude, double longitude) {
        runWithEdit(edit -> applyCoordinates(latitude, longitude, (MeasurementEditor) edit));
    }

    @Override
    public void removeCoordinate(int index) {
        runWithEdit(edit -> ((MeasurementEditor) edit).removeCoordinate(index, router.getCurrentLocation()));
    }

    /**
     * With confirmPending and an open edit, the edit is confirmed and onClosed receives false, so
     * the screen stays open. Otherwise the screen warns about pending uploads, unregisters the
     * receiver, cancels the change subscription and drops the result listeners before reporting
     * true.
     */
    @Override
    public void close(boolean confirmPending, Consumer onClosed) {
        if (confirmPending && this.currentEdit != null) {
            this.confirmEdit(null);
            onClosed.accept(Boolean.FALSE);
            return;
        }

        ObservationView view = this.getView();
        if (view != null && this.observationData != null && this.observationData.hasPendingUploads()) {
            Toast.makeText(view.getContext(), R.string.data_upload_pending, Toast.LENGTH_LONG).show();
        }

        LocalBroadcastManager.getInstance(FieldTrialsApplication.getInstance()).unregisterReceiver(this.locationReceiver);
        PendingJob job = this.pendingTask;
        if (job != null) {
            job.cancel();
            this.pendingTask = null;
        }

        this.router.popResultListeners();
        onClosed.accept(Boolean.TRUE);
    }

    @Override
    public void openExtraEdit() {
        this.analytics.trackEvent(new AnalyticEvent.TaskEvent("open_extra_edit"));
        this.showExtraEdit(null);
    }

    @Override
    public void editBarcode() {
        MeasurementEditor edit = currentEdit;
        if (edit != null) {
            this.router.pushScreen(new CameraScreenController(this.router, edit), "barcode_edit", null);
        }

    }
    /**
     * start triggers uploadObservations, and stop extends the header timer's expiry.
     */
    public final Lifecycle headerListener = new Lifecycle() {
        @Override
        public void stop() {
            headerPresenter.extendExpiry();
        }

        @Override
        public void start() {
            uploadObservations();
        }
    };

    /**
     * start runs the same data call as uploadObservations, but its callback opens the main screen
     * with a sync. stop extends the edit timer's expiry.
     */
    public final Lifecycle editListener = new Lifecycle() {
        @Override
        public void stop() {
            editPresenter.extendExpiry();
        }

        @Override
        public void start() {
            Dao.fact.runThrowing(() -> null, result -> onUploaded(result));
        }

        private void onUploaded(Object result) {
            router.openMainAndSync();
        }
    };
}
