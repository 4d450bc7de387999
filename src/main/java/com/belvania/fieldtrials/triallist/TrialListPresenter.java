/*
 * Drives the trial list screen. It loads saved filters and list data, pushes them to a weakly held
 * view, and turns taps, search text, sync prompts and activity results into router calls. The
 * constructor loads the filters and runs the first data load, then presents and marks onReady, and
 * work passed to open goes through that same onReady. Results from started activities come back
 * through onActivityResult, which refreshes the list or resolves a scanned plot QR code.
 * onReopened subscribes to the two sync-check models and onHidden unsubscribes, and their changes
 * come back through onSyncCheckChanged to present.
 */
package com.belvania.fieldtrials.triallist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.analytics.ScreenName;
import com.belvania.fieldtrials.backend.db.dao.VisitDao;
import com.belvania.fieldtrials.feedback.FeedbackPresenter;
import app.media.PreferenceSettings;
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;
import com.belvania.fieldtrials.sync.SyncMinRequiredAppVersion;
import com.belvania.fieldtrials.synccheck.SyncCheckModel;
import com.belvania.fieldtrials.synccheck.SyncCheckPresenter;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.OnReady;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;

import org.koin.java.KoinJavaComponent;

public class TrialListPresenter implements RouterPresenter,
                                           SyncMinRequiredAppVersion.Listener,
                                           SearchView.OnQueryTextListener,
                                           SyncCheckModel.SyncCheckModelListener {
    public static final String NAME = "TRIALS_LIST";
    /**
     * Request codes passed when the router starts other screens; onActivityResult branches on them
     * when those screens return.
     */
    public static final int REQUEST_CODE_REFRESH = 1;
    public static final int REQUEST_CODE_PLOT_QR = 2;
    private static final String TAG = "TrialsListPresenter";
    private final Router router;
    private final TrialListData data;
    private TrialsFilters filters;
    /**
     * Starts out empty, so present and the callbacks can call get() before openView runs. The
     * presenter never keeps the view alive, so every use checks for null.
     */
    private WeakReference<TrialListView> view = new WeakReference<>(null);
    private final OnReady onReady = new OnReady();

    /**
     * Gates the pending-picture warning so that onReopened checks it at most once for each
     * presenter.
     */
    private boolean checkPendingPicture = true;
    /**
     * Search debounce: runSearch holds the search posted on the main looper, and is reset to null
     * once that search has run.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable runSearch = null;

    /**
     * Both sync-check prompts start a sync when confirmed, and dismissing one hides only its own
     * check for 24 hours.
     */
    final SyncCheckPresenter oldUploadPresenter = new SyncCheckPresenter() {
        @Override public void onDismissSyncCheck() {
            data.syncOldUpload.hideFor24Hours();
        }

        @Override public void onConfirmSyncCheck() {
            onSync();
        }
    };
    final SyncCheckPresenter newTrialsPresenter = new SyncCheckPresenter() {
        @Override public void onDismissSyncCheck() {
            data.syncNewTrials.hideFor24Hours();
        }

        @Override public void onConfirmSyncCheck() {
            onSync();
        }
    };

    private final EvriVelAnalyticsInterface analytics = (EvriVelAnalyticsInterface) KoinJavaComponent.inject(EvriVelAnalyticsInterface.class).getValue();

    public TrialListPresenter(Router router, TrialListData data) {
        this.router = router;
        this.data = data;
        // The file download (app/sync/core/FileSyncer, the one built of the two copies) reports its progress to no
        // listener, so onSyncFileDownloadChanged is not called.
        ((SyncMinRequiredAppVersion) KoinJavaComponent.inject(SyncMinRequiredAppVersion.class).getValue()).setListener(this);
        // Filters load asynchronously. Until this callback runs, filters is null and present skips
        // the view; present and onReady.ready run only after the initial data load has also
        // finished.
        TrialsFilters.load(filters -> {
            this.filters = filters;
            data.initialLoad(filters, () -> {
                present();
                this.onReady.ready();
            });
        });

        // Pushed here and popped in leave, so the two calls have to stay paired.
        router.pushResultListeners(this::onActivityResult);
    }

    @Override
    public boolean leave(boolean isReturn) {
        router.popResultListeners();
        return true;
    }

    private void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A refresh result reloads the list and then falls into the QR branch. For that code the
        // branch acts only if the result carries extra_key_qr, while the QR request code needs
        // just a non-null result.
        switch (requestCode) {
            case REQUEST_CODE_REFRESH:
                analytics.logEvent(new AnalyticEvents.TaskEvent("got_refresh_code"));
                onRefresh();
                // FALLTHROUGH
            case REQUEST_CODE_PLOT_QR:
                if (result != null && (requestCode == REQUEST_CODE_PLOT_QR || result.hasExtra("extra_key_qr"))) {
                    var plotId = result.getStringExtra("extra_key_qr");
                    analytics.logEvent(new AnalyticEvents.TaskEvent("plot_qr_read", new HashMap<>() {{
                        put("plot_id", plotId);
                    }}));
                    handlePlotQrRead(plotId);
                }
                break;
        }
    }

    public View openView(Context ctx) {
        // Each call builds a fresh view and replaces the weak reference, then runs onReopened to
        // present and resubscribe.
        final TrialListView view = new TrialListView(ctx, null);
        this.view = new WeakReference<>(view);
        view.attach(this);
        onReopened();
        return view;
    }

    @Override
    public void open(Router router, String what, Bundle setup, Bundle state, Runnable action) {
        // Handed to onReady, which the constructor marks ready only after the filters and the
        // first load, so onFilters does not get null filters. Names other than the two shown are
        // ignored.
        onReady.run(() -> {
            if (what.equals(TrialsFiltersPresenter.NAME)) {
                onFilters();
            } else if (what.equals("feedback")) {
                onSendFeedback();
            }
        });
    }

    private void present() {
        final TrialListView view = this.view.get();
        // Drops the update when there is no view, the router is inactive or the filters have not
        // loaded yet.
        if (view != null && router.isActive() && filters != null) {
            view.update(filters, data);
        }
    }

    public void onSyncFileDownloadChanged(boolean downloadingFiles, int nDownloaded, int nToDownload) {
        // Presents only when progress rises by more than 0.1 of the total or the downloading flag
        // flips, which limits redraws. The ratio test needs both totals non-zero, so it never
        // divides by zero. Example: stored 20 of 100 (0.2) against new 31 of 100 (0.31) passes
        // because 0.31 > 0.3, while 29 of 100 does not.
        if ((
                nToDownload != 0 && data.nToDownload != 0 && (double) data.nDownloaded / (double) data.nToDownload + 0.1 <
                        (double) nDownloaded / (double) nToDownload
                        || data.downloadingFiles != downloadingFiles)) {
            data.downloadingFiles = downloadingFiles;
            data.nDownloaded = nDownloaded;
            data.nToDownload = nToDownload;
            present();
        }
    }

    @Override
    public void onMinRequiredAppVersionChanged() {
        // Reads the minimum required version from app state and passes it to the view's dialog if
        // a view is still attached.
        Dao.appState.runThrowing(Dao.appState::getMinRequiredVersion,
                (m) -> {
                    final TrialListView v = this.view.get();
                    if (v != null) {
                        v.updateMinRequiredVersionDialog(m);
                    }
                });
    }

    @Override
    public void onReopened() {
        present();
        SyncMinRequiredAppVersion minRequiredAppVersion = ((SyncMinRequiredAppVersion) KoinJavaComponent.inject(SyncMinRequiredAppVersion.class).getValue());
        if (minRequiredAppVersion != null) {
            minRequiredAppVersion.trigger();
        }
        // If no sync was ever attempted, a full sync starts automatically and the pending-picture
        // check waits for a later reopen.
        if (PreferenceSettings.getInstance().getSyncLastAttempt() == null) {
            LogUtils.i(TAG, "starting automatic full sync");
            onSync();
        } else if (this.checkPendingPicture && this.router.isActive()) {
            this.checkPendingPicture = false;
            // If a picture capture was left in progress, warns once and clears the flag, but only
            // while a view exists and the router is active.
            Dao.appState.runThrowing(Dao.appState::getCapturingPicture, (pending) -> {
                if (pending) {
                    final TrialListView v = this.view.get();
                    if (v != null && this.router.isActive()) {
                        v.showPictureCancelledWarning();
                        Dao.appState.runThrowing(() -> Dao.appState.setCapturingPicture(false));
                    }
                }
            });
        }
        // Balanced by the unsubscribes in onHidden.
        data.syncOldUpload.subscribe(this);
        data.syncNewTrials.subscribe(this);
    }

    @Override
    public void onHidden() {
        data.syncOldUpload.unsubscribe(this);
        data.syncNewTrials.unsubscribe(this);
    }

    public void onTab(int position) {
        // Position 0 selects the trials tab and any other position selects visits.
        data.selectedTab = position == 0 ? TrialListData.Tab.TRIALS : TrialListData.Tab.VISITS;
        data.load(filters, () -> {
            present();
            // After a visits load, scrolls to the next visit to collect. A negative index means
            // there is none.
            if (data.selectedTab.equals(TrialListData.Tab.VISITS) && !data.isLoading(TrialListData.Tab.VISITS)) {
                int nextToCollect = data.byVisit.nextToCollect();
                final TrialListView v = this.view.get();
                if (nextToCollect >= 0 && v != null && router.isActive()) {
                    v.scrollToVisitPosition(nextToCollect);
                }
            }
        });
    }

    void onRefresh() {
        // Invalidates the list and rereads the filters from storage before reloading.
        data.invalidateList();
        TrialsFilters.load(filters -> {
            this.filters = filters;
            data.initialLoad(filters, this::present);
        });
    }

    void onFilters() {
        router.open(
                new TrialsFiltersPresenter(router, filters, this::onRefresh),
                TrialsFiltersPresenter.NAME, null
        );
    }

    void onSync() {
        router.startSync(REQUEST_CODE_REFRESH);
    }

    void onUpgrade() {
        router.startPlayStore();
    }

    void onSendFeedback() {
        router.open(new FeedbackPresenter(router), "feedback", null);
    }

    void onSettings() {
        router.startSettings(REQUEST_CODE_REFRESH);
    }

    void onReadQR() {
        router.startQRReader(REQUEST_CODE_PLOT_QR);
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        // Unchanged text returns at once and causes no reload.
        if (data.searchText.equals(newText)) {
            return false;
        }
        data.searchText = newText;
        // Each change cancels the pending search and posts a new one 300 ms later, so only the
        // last text in a burst reloads the list. Returning false leaves the SearchView's own
        // handling in place.
        if (runSearch != null) {
            searchHandler.removeCallbacks(runSearch);
        }
        final TrialListView v = this.view.get();
        if (v != null && router.isActive()) {
            v.stopScroll();
        }
        runSearch = () -> {
            analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "search", new HashMap<>() {{
                put("query", newText);
            }}));
            data.invalidateList();
            data.load(filters, this::present);
            runSearch = null;
        };
        searchHandler.postDelayed(runSearch, 300);
        return false;
    }

    public void onTrialSelected(int idx) {
        openTrial(data.byTrial.trial(idx).id);
    }

    public void onVisitSelected(int idx, String siteId) {
        // A site that is null or not among this visit's sites is dropped. Trial details open when
        // the scheduled visit can still add, or when several sites exist and none is chosen;
        // otherwise the overview opens directly, using the only site if there is just one.
        // Example: three sites with none chosen go to trial details, and one site with none chosen
        // opens that site's overview.
        ListByVisitData.Item l = data.byVisit.item(idx);
        final String requestedSiteId = siteId;
        // Ignore a selected site that doesn't belong to this visit
        if (siteId == null || !Iterables.any(l.sites, s -> s.getId().equals(requestedSiteId))) {
            siteId = null;
        }
        if (l.sv.canAdd(null) || (siteId == null && l.sites.size() > 1)) {
            openTrial(l.trialId);
        } else {
            if (l.sites.size() == 1) siteId = l.sites.get(0).getId();
            LogUtils.i(TAG, "opening overview directly, trial: " + l.trialId + ", svId: " + l.sv.id + ", site id: " + siteId);
            // Clears the trial's stored scheduled-visit filter, then opens the overview on the
            // main visit id for this scheduled visit and site.
            PersistentFilters.clearScheduledVisit(l.trialId);
            router.startOverviewRouter(l.trialId, siteId, VisitDao.mainVisitId(l.sv.id, siteId), REQUEST_CODE_REFRESH);
        }
    }

    void onExcludeDoneChanged(boolean excludeDone) {
        // Changes only the visit list's filtering, so the view is presented again without a
        // reload.
        data.byVisit.setExcludeDone(excludeDone);
        present();
    }

    private void openTrial(String trialId) {
        router.startTrialDetails(trialId, REQUEST_CODE_REFRESH);
    }

    @Override
    public void onSyncCheckChanged() {
        present();
    }

    private void handlePlotQrRead(String rawContent) {
        try {
            // The scanned text is used directly as the plot id. A missing plot and a database
            // error both lead to the same error dialog.
            final var plot = Dao.plot.queryForId(rawContent);
            if (plot == null) {
                showPlotQrReadErrorDialog();
            } else {
                var trialId = plot.trial.id;
                var datasetId = plot.dataset.id;
                var siteId = Dao.plot.getSiteId(rawContent);

                // Hands the raw content, together with the plot's trial, dataset and site, to
                // visit selection.
                router.startVisitSelection(rawContent, trialId, datasetId, siteId);
            }
        } catch (SQLException e) {
            showPlotQrReadErrorDialog();
        }
    }

    private void showPlotQrReadErrorDialog() {
        // The event is logged even when no view is attached to show the dialog.
        analytics.logEvent(new AnalyticEvents.UserMessageEvent("plot_qr_read_error", new HashMap<>()));
        final var v = this.view.get();
        if (v == null) return;
        v.showAlertDialog(new AlertDialogResData(
                R.string.qr_reader_unrecognized_qr,
                R.string.qr_reader_no_synced_plot_matches_qr,
                true, null, R.string.ok, null, null
        ));
    }
}
