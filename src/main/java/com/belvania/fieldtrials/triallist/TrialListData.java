/*
 * Holds the trial list screen's state: search text, selected tab, download progress fields, and
 * one data set per tab with its own loading flag. load fills only the selected tab, and only when
 * that tab needs loading and is not already loading. It copies the current data and loads the copy
 * through Dao.trial.runThrowing. The callback passed as runThrowing's second argument swaps the
 * copy in. onStateChange runs when loading starts and again in that callback.
 */
package com.belvania.fieldtrials.triallist;

import app.media.PreferenceSettings;
import app.models.TenantModel;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.synccheck.SyncCheckModel;
import com.belvania.fieldtrials.synccheck.SyncNewTrialsModel;
import com.belvania.fieldtrials.synccheck.SyncOldUploadModel;
import com.belvania.fieldtrials.utils.Dao;

import java.util.List;

public class TrialListData {

    enum Tab {TRIALS, VISITS}

    private TrialsProviderInterface trialsProvider;

    SyncCheckModel syncOldUpload = SyncOldUploadModel.getInstance();
    SyncCheckModel syncNewTrials = SyncNewTrialsModel.INSTANCE.getInstance();

    ListByTrialData byTrial = new ListByTrialData();
    ListByVisitData byVisit = new ListByVisitData();

    /* USER INPUTS */
    String searchText = "";
    Tab selectedTab = Tab.TRIALS;
    Integer minVersion = 0;
    /* /USER INPUTS */

    /* DOWNLOAD DEVICE MODEL STATE */
    boolean downloadingFiles = false;
    int nDownloaded = 0;
    int nToDownload = 0;
    /* /DOWNLOAD STATE */

    private TenantModel tenant;
    private boolean loadingByTrial = false;
    private boolean loadingByVisit = false;


    public TrialListData(TrialsProviderInterface trialsProvider) {
        this.trialsProvider = trialsProvider;
    }



    boolean isLoading(Tab tab) {
        if (tab.equals(Tab.TRIALS)) {
            return this.loadingByTrial;
        } else {
            return this.loadingByVisit;
        }
    }

    void initialLoad(TrialsFilters filters, Runnable onStateChange) {
        Dao.trial.runThrowing(() -> {
            this.minVersion = Dao.appState.getMinVersion();
            this.tenant = PreferenceSettings.getInstance().getLastTenant();
        }, onStateChange);
        this.load(filters, onStateChange);
    }

    void load(TrialsFilters filters, Runnable onStateChange) {

        // The loading flag stops a second load of the same tab while one is pending.
        if (this.selectedTab.equals(Tab.TRIALS) && this.byTrial.needsLoad && !this.loadingByTrial) {
            this.loadingByTrial = true;
            onStateChange.run();

            // Loading into a copy leaves the shown data unchanged; byTrial is replaced only in the
            // callback.
            final ListByTrialData data = new ListByTrialData(this.byTrial);
            Dao.trial.runThrowing(
                () -> data.load(getTrials(filters)),
                () -> {
                    this.byTrial = data;
                    this.loadingByTrial = false;
                    onStateChange.run();
                }
            );
        }

        if (this.selectedTab.equals(Tab.VISITS) && this.byVisit.needsLoad && !this.loadingByVisit) {
            this.loadingByVisit = true;
            onStateChange.run();

            final ListByVisitData data = new ListByVisitData(this.byVisit);
            Dao.trial.runThrowing(
                () -> data.load(getTrials(filters), filters.partnerId, filters.customerId),
                () -> {
                    this.byVisit = data;
                    this.loadingByVisit = false;
                    onStateChange.run();
                }
            );
        }
    }

    /**
     * Only marks both tabs stale; a later load call reloads, and only for the selected tab.
     */
    void invalidateList() {
        this.byTrial.invalidateList();
        this.byVisit.invalidateList();
    }


    private List<Trial> getTrials(TrialsFilters filters) throws Exception {
        return trialsProvider.getTrials(filters, this.searchText);
    }
}
