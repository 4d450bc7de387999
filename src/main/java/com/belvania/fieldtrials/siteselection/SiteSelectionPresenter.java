package com.belvania.fieldtrials.siteselection;

import android.os.Bundle;

import androidx.core.util.Consumer;

import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.analytics.ScreenName;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.overview.data.OverviewVisit;
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface;
import com.belvania.fieldtrials.utils.Dao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * this is the presenter-controller for the site/visit selection screen
 * it communicates with the siteselection view for the rendering and with the backend it provides
 * the data it also listens to UI events such as search, date selection etc that happen in the view
 * and handles the related actions accordingly
 **/
public class SiteSelectionPresenter {

    private final TrialDetailProviderInterface trialDetailProvider;
    private final OverviewVisitDataProviderInterface overviewVisitDataProvider;

    private final String trialId;
    @Nullable
    private final String datasetId;
    @Nullable
    private final String siteId;
    private final Listener listener;

    private SiteSelectionData data;
    private WeakReference<SiteSelectionView> view;

    /**
     * Holds the action waiting for the date dialog's answer. A newer selection replaces it, so
     * only the latest one is carried out.
     */
    private Consumer<Date> next = null;
    private boolean tryAutoSelect = true;

    private boolean excludeDone = false;

    private String searchSite = "";

    private final EvriVelAnalyticsInterface analytics;
    // expanded sites kept between reloads and in the saved state

    private ArrayList<String> expandedSites;

    public SiteSelectionPresenter(
            TrialDetailProviderInterface trialDetailProvider,
            OverviewVisitDataProviderInterface overviewVisitDataProvider,
            String trialId,
            @Nullable String datasetId,
            @Nullable String siteId,
            Listener listener,
            @Nullable Bundle savedInstanceState,
            EvriVelAnalyticsInterface analytics
    ) {
        this.trialDetailProvider = trialDetailProvider;
        this.overviewVisitDataProvider = overviewVisitDataProvider;
        this.trialId = trialId;
        this.datasetId = datasetId;
        this.siteId = siteId;
        this.listener = listener;
        this.analytics = analytics;

        // Restores search text, the exclude-done flag and expanded sites from a previous save().
        if (savedInstanceState != null) {
            searchSite = savedInstanceState.getString("searchSite");
            excludeDone = savedInstanceState.getBoolean("excludeDone");
            expandedSites = savedInstanceState.getStringArrayList("expandedSites");
        }
        // After construction the list is never null, even when no saved state or key exists.
        if (expandedSites == null) {
            expandedSites = new ArrayList<>();
        }
    }

    public void save(Bundle bundle) {
        bundle.putString("searchSite", searchSite);
        bundle.putBoolean("excludeDone", excludeDone);
        // Before the first load, data is null. Saving the restored list then keeps it for the next
        // restore.
        bundle.putStringArrayList("expandedSites", data == null ? expandedSites : data.getExpandedSites());
    }

    /**
     * (re)load data and update the view
     */
    public void reload() {
        if (data != null) {
            // Take the current expand state before the data is rebuilt, so expanded sites survive
            // the reload.
            expandedSites = data.getExpandedSites();
        }
        // The first callback builds the data with the current filters and expand state. The second
        // receives the result.
        Dao.trial.runThrowing(() -> {
            return new SiteSelectionData(
                    trialDetailProvider, overviewVisitDataProvider,
                    trialId, datasetId, siteId, excludeDone, searchSite, expandedSites);
        }, (data) -> {
            this.data = data;
            // Auto-selection needs a dataset id. With zero rows it picks the dataset alone, with
            // no site or visit. With exactly one row it picks that row's site and visit. In every
            // other case the list is rendered so the user can choose.
            if (tryAutoSelect && datasetId != null && data.count() == 0) {
                listener.onSiteSelected(data.dataset, null, null, true);
            } else if (tryAutoSelect && datasetId != null && data.count() == 1) {
                SiteRepresentation site = data.site(data.firstItemIndex());
                OverviewVisit visit = data.visit(data.firstItemIndex());
                listener.onSiteSelected(data.dataset, site, visit, true);
            } else {
                present();
            }
            // Cleared after the first completed load, whatever its outcome. Reloads after
            // duplicate, delete or completion changes therefore never auto-select and always
            // re-render.
            tryAutoSelect = false;
        });
    }

    /**
     * attach to view: store the view and display data
     */
    public void attach(SiteSelectionView view) {
        // Held weakly so the presenter does not keep a detached view alive. Each use re-reads it
        // and may find it gone.
        this.view = new WeakReference<>(view);
        present();
    }

    /**
     * Rendering needs both a live view and loaded data. Until both exist this does nothing, and
     * attach() or reload() renders later.
     */
    private void present() {
        SiteSelectionView view = this.view == null ? null : this.view.get();
        if (view != null && data != null) {
            view.update(data, excludeDone, searchSite);
            view.updateSticky(data);
        }
    }

    /**
     * callback from search sites: filter and update the view
     */
    void onSearchSite(String search) {
        // An unchanged term is ignored. This also covers the echo when the view writes the same
        // text back, and it avoids duplicate analytics. Before data loads, the term is not stored.
        if (data == null || searchSite.equals(search)) {
            return;
        }
        analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "search_site", new HashMap<String, Object>() {{put("search_term", search);}}));
        searchSite = search;
        data.filterItems(excludeDone, search);
        present();
    }

    /**
     * callback from the visit/version click: call the listener or show an optional date dialog first
     */
    void onItemSelected(int index) {
        SiteSelectionView view = this.view == null ? null : this.view.get();
        if (view == null || data == null) {
            return;
        }
        // Tapping a site header expands or collapses it instead of selecting anything.
        if (data.type(index).equals(SiteSelectionData.Type.HEADER)) {
            data.toggleExpand(index);
            present();
        } else {
            SiteRepresentation site = data.site(index);
            OverviewVisit visit = data.visit(index);
            // a visit that requires a date first shows the date dialog, otherwise it is selected directly
            if (
                    visit != null &&
                            // requires date?
                            data.requiresDate(visit)
            ) {
                // once a date is confirmed, store it on the visit and then select the site
                next = (date) -> data.saveDate(visit, date, () -> {
                    listener.onSiteSelected(this.data.dataset, site, visit, false);
                });
                // pass the suggested date to the view to create the DatePickerDialog
                Date suggestedDate = visit.visitDate;
                view.showSelectDate(suggestedDate);
            } else {
                // proceed without date selection
                listener.onSiteSelected(this.data.dataset, site, visit, false);
            }
        }
    }

    /**
     * called when user clicks on a map icon: pass the event to the listener
     */
    void onMapIconClicked(int index) {
        SiteSelectionView view = this.view == null ? null : this.view.get();
        if (view == null || data == null) {
            return;
        }
        // Only site header rows carry a map location. Rows without a location do nothing.
        if (data.type(index).equals(SiteSelectionData.Type.HEADER)) {
            LatLng location = data.siteLocation(index);
            if (location != null) {
                listener.onMapIconClicked(location);
            }
        }
    }

    /**
     * called when the user clicks on the duplicate option for a visit
     */
    void onItemDuplicate(int index) {
        OverviewVisit visit = data.visit(index);
        if (visit == null) {
            return;
        }
        analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "duplicate_visit", new HashMap<String, Object>() {{put("visit_id", visit.id);}}));
        // The list is reloaded once the copy completes, so the new visit appears.
        data.duplicate(visit, this::reload);
    }

    /**
     * called when the user clicks on the delete option for a visit
     */
    void onItemDelete(int index) {
        SiteSelectionView view = this.view == null ? null : this.view.get();
        if (view == null) {
            return;
        }
        // The visit is looked up when the dialog opens, so a reload before the user confirms doesn't
        // change which visit is deleted.
        OverviewVisit visit = data.visit(index);
        view.showDeleteConfirm(() -> {
            if (visit == null) {
                return;
            }
            analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "delete_visit", new HashMap<String, Object>() {{put("visit_id", visit.id);}}));
            data.delete(visit, this::reload);
        });
    }

    /**
     * called when the user clicks on the Mark completed option for a visit
     */
    void onItemMarkedCompleted(int index) {
        OverviewVisit visit = data.visit(index);
        if (visit == null) {
            return;
        }
        analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "mark_visit_completed", new HashMap<String, Object>() {{put("visit_id", visit.id);}}));
        data.markVisitCompleted(visit, true, this::reload);
    }

    /**
     * called when the user clicks on the Mark not completed option for a visit
     */
    void onItemMarkedNotCompleted(int index) {
        OverviewVisit visit = data.visit(index);
        if (visit == null) {
            return;
        }
        analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "mark_visit_not_completed", new HashMap<String, Object>() {{put("visit_id", visit.id);}}));
        data.markVisitCompleted(visit, false, this::reload);
    }

    /**
     * Scrolling only changes which site header is sticky, so the list itself is not re-rendered.
     */
    void onScroll() {
        SiteSelectionView view = this.view == null ? null : this.view.get();
        if (view != null && data != null) {
            view.updateSticky(data);
        }
    }

    void onExcludeDoneChanged(boolean checked) {
        // A repeated value is ignored. That includes the switch callback fired when update() sets
        // the same state.
        if (data == null || checked == excludeDone) {
            return;
        }
        excludeDone = checked;
        analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "exclude_done", new HashMap<String, Object>() {{put("exclude_done", checked);}}));
        data.filterItems(excludeDone, searchSite);
        present();
    }

    /**
     * callback from the date selection dialog: continue-skip
     */
    void confirmDate(@Nullable Date maybeDate) {
        // A callback with no pending action is ignored. The action is cleared once it has run, so
        // a repeated dialog callback cannot select the site twice. A null date means the user
        // skipped.
        if (next != null) {
            analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.SITE_SELECTION, "confirm_date", new HashMap<String, Object>() {{put("date", maybeDate);}}));
            next.accept(maybeDate);
            next = null;
        }
    }

    void onCreateSite() {
        listener.onCreateSite();
    }

    /**
     * autoSelected is true only for selections made by reload(). site and visit may be null when
     * the dataset has no rows.
     */
    public interface Listener {
        void onSiteSelected(Dataset dataset, SiteRepresentation site, OverviewVisit visit, boolean autoSelected);
        void onMapIconClicked(LatLng location);
        void onCreateSite();
    }
}
