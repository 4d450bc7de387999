/*
 * Drives the site selection screen. It loads a VisitListModel through SiteSelectionCoroutines,
 * keeps the exclude-done flag, the search text and the expanded site keys, and pushes them to a
 * weakly held SiteSelectionView through notifyView. View events call methods such as search,
 * onVisitClicked or markVisitCompleted, which log an analytics tap event and ask the current
 * VisitListModel to act; action callbacks then call refresh to reload the list. Row handlers need
 * a completed load, since siteData stays null until onSitesLoaded runs. attachView can come before
 * or after the first load, because both paths end in notifyView.
 */
package siteselection;

import kotlinx.coroutines.CoroutineScopeKt;

import androidx.core.util.Consumer;

import kotlin.Pair;
import kotlin.Unit;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;

import android.os.Bundle;

import app.chart.DatasetWithDetails;
import app.data2.SiteRepresentation;
import app.messages.android.DateConverter;
import app.models.OverviewVisitModel;
import app.trial4.RowType;
import app.visits.SiteSelectionLoader;
import app.visits.VisitListModel;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SiteSelectionPresenter {

  private final SiteSelectionLoader loader;
  private final Integer trialId;
  private final Integer datasetId;
  private final String siteId;
  private final Navigator navigator;
  private final AnalyticsEventSink analytics;
  /**
   * Weak, so the presenter does not keep a detached view alive. Every use re-reads it and skips
   * its work when the view is gone or was never attached.
   */
  private WeakReference<SiteSelectionView> viewRef;
  /**
   * Set when a pending-delete visit is clicked and cleared by the first confirmDate, so one date
   * pick answers one click.
   */
  private Consumer<Date> pendingDateCallback = null;
  private boolean showOpenOnly = true;
  private boolean excludeDone = false;
  /**
   * The presenter's own search text, restored from the bundle and reapplied to every list that
   * loads.
   */
  private String searchQuery = "";
  /**
   * Null until the first load completes; each reload replaces it wholesale.
   */
  private VisitListModel siteData;
  /**
   * Keys passed to the loader as the expanded sites. They come from the bundle at first, then from
   * the current list's getCollapsedKeys before each reload.
   */
  private Set<String> expandedSites;

  public SiteSelectionPresenter(
      SiteSelectionLoader loader,
      Integer trialId,
      Integer datasetId,
      String siteId,
      Navigator navigator,
      Bundle state,
      AnalyticsEventSink analytics) {
    this.loader = loader;
    this.trialId = trialId;
    this.datasetId = datasetId;
    this.siteId = siteId;
    this.navigator = navigator;
    this.analytics = analytics;

    // Restores the three values saveState writes, under the same keys; with no bundle the field
    // defaults stay.
    if (state != null) {
      searchQuery = state.getString("searchSite");
      excludeDone = state.getBoolean("excludeDone");
      ArrayList<String> list = state.getStringArrayList("expandedSites");
      if (list != null) {
        expandedSites = new HashSet<>(list);
      } else {
        expandedSites = new HashSet<>();
      }
    }
    // Covers the no-bundle case, so refresh never passes a null set to the loader.
    if (expandedSites == null) {
      expandedSites = new HashSet<>();
    }
  }

  /**
   * Takes the current keys from the loaded list before loading, so a reload keeps which sites are
   * open. The search term and exclude flag given to the loader come from the old list, or "" and
   * false on the first load.
   */
  public void refresh() {
    if (siteData != null) {
      expandedSites = siteData.getCollapsedKeys();
    }
    SiteSelectionCoroutines.fetchExpandedSites(
        CoroutineScopeKt.MainScope(),
        loader,
        trialId,
        datasetId,
        siteId,
        expandedSites,
        siteData == null ? "" : siteData.getSearchTerm(),
        siteData != null && siteData.isExcludeDone(),
        siteModel -> onSitesLoaded(siteModel),
        err -> {
          // Load errors are ignored
          return null;
        });
  }

  /**
   * Expanded sites come from the loaded list when there is one, so header toggles since the last
   * refresh are kept. Before the first load, the restored set is saved as it is.
   */
  public void saveState(Bundle outStates) {
    outStates.putString("searchSite", this.searchQuery);
    outStates.putBoolean("excludeDone", this.excludeDone);
    outStates.putStringArrayList(
        "expandedSites",
        new ArrayList<>(siteData != null ? siteData.getCollapsedKeys() : expandedSites));
  }

  /**
   * Renders at once if data is already loaded; otherwise onSitesLoaded renders later.
   */
  public void attachView(SiteSelectionView v) {
    this.viewRef = new WeakReference<>(v);
    notifyView();
  }

  /**
   * Renders only when both a live view and loaded data exist; otherwise it does nothing and the
   * next call catches up.
   */
  private void notifyView() {
    SiteSelectionView view = viewRef == null ? null : viewRef.get();
    if (view != null && siteData != null) {
      view.render(siteData, excludeDone, searchQuery);
    }
  }

  /**
   * Ignored before the first load and when the value is unchanged. The second check also turns a
   * switch event echoed by render's setChecked into a no-op.
   */
  void setExcludeDone(boolean exclude) {
    if (siteData == null || exclude == excludeDone) return;
    this.excludeDone = exclude;
    analytics.trackEvent(
        new AnalyticEvent.TapEvent(
            ScreenName.SITE_SELECTION,
            "exclude_done",
            new HashMap<String, Object>() {
              {
                put("exclude_done", exclude);
              }
            }));
    siteData.applyFilter(this.excludeDone, this.searchQuery);
    notifyView();
  }

  /**
   * Same guards as setExcludeDone. The view calls this on every text change, so typing "ab" logs
   * "a" and then "ab", while render's own setText arrives unchanged and is dropped.
   */
  void search(String search) {
    if (siteData == null || searchQuery.equals(search)) return;
    this.analytics.trackEvent(
        new AnalyticEvent.TapEvent(
            ScreenName.SITE_SELECTION,
            "search_site",
            new HashMap<String, Object>() {
              {
                put("search_term", search);
              }
            }));
    this.searchQuery = search;
    siteData.applyFilter(excludeDone, search);
    notifyView();
  }

  /**
   * Hands the picked date, or null when the picker was cleared, to the callback that
   * onVisitClicked set, then drops it. With no pending callback the date is ignored and no event
   * is logged.
   */
  void confirmDate(Date date) {
    if (pendingDateCallback != null) {
      analytics.trackEvent(
          new AnalyticEvent.TapEvent(
              ScreenName.SITE_SELECTION,
              "confirm_date",
              new HashMap<String, Object>() {
                {
                  put("date", date);
                }
              }));
      pendingDateCallback.accept(date);
      pendingDateCallback = null;
    }
  }

  /**
   * Does nothing without a live view, since the confirmation dialog belongs to the view.
   */
  void onDeleteClicked(int position) {
    SiteSelectionView view = viewRef == null ? null : viewRef.get();
    if (view == null) return;
    // Deletion happens only after the user confirms in the dialog; the visit is the one on the row
    // when the dialog opens, so a reload meanwhile doesn't change which visit is deleted.
    OverviewVisitModel visit = this.siteData.getVisit(position);
    view.showDeleteConfirmation(() -> deleteVisit(visit));
  }

  /**
   * Positions where getVisit returns null are ignored. Otherwise the event is logged before the
   * asynchronous duplicate, and the list is reloaded whatever the result.
   */
  void duplicateVisit(int position) {
    OverviewVisitModel visit = this.siteData.getVisit(position);
    if (visit != null) {
      this.analytics.trackEvent(
          new AnalyticEvent.TapEvent(
              ScreenName.SITE_SELECTION,
              "duplicate_visit",
              new HashMap<String, Object>() {
                {
                  put("visit_id", visit.getId());
                }
              }));
      this.siteData.duplicateVisitAsync(
          visit,
          result -> {
            onVisitDuplicated(result);
            return null;
          });
    }
  }

  /**
   * Passes true to markVisitDone; markVisitNotCompleted follows the same path with false. In both
   * cases the callback reloads without looking at the result.
   */
  void markVisitCompleted(int position) {
    OverviewVisitModel visit = this.siteData.getVisit(position);
    if (visit != null) {
      this.analytics.trackEvent(
          new AnalyticEvent.TapEvent(
              ScreenName.SITE_SELECTION,
              "mark_visit_completed",
              new HashMap<String, Object>() {
                {
                  put("visit_id", visit.getId());
                }
              }));
      this.siteData.markVisitDone(
          visit,
          true,
          result -> {
            onVisitCompleted(result);
            return null;
          });
    }
  }

  void markVisitNotCompleted(int position) {
    OverviewVisitModel visit = this.siteData.getVisit(position);
    if (visit != null) {
      this.analytics.trackEvent(
          new AnalyticEvent.TapEvent(
              ScreenName.SITE_SELECTION,
              "mark_visit_not_completed",
              new HashMap<String, Object>() {
                {
                  put("visit_id", visit.getId());
                }
              }));
      this.siteData.markVisitDone(
          visit,
          false,
          result -> {
            onVisitNotCompleted(result);
            return null;
          });
    }
  }

  /**
   * Header rows toggle their group and re-render without a reload. A row with no visit, or with a
   * visit that is not pending delete, opens straight away. A pending-delete visit first asks for a
   * date, prefilled with its actual date when it has one, and opening continues in saveVisitDate
   * once confirmDate runs.
   */
  void onVisitClicked(int position) {
    SiteSelectionView view = viewRef == null ? null : viewRef.get();
    if (view == null || siteData == null) return;
    if (siteData.getItemType(position).equals(RowType.HEADER)) {
      siteData.toggleHeader(position);
      this.notifyView();
      return;
    }
    SiteRepresentation site = this.siteData.getItemDetails(position);
    OverviewVisitModel visit = siteData.getVisit(position);
    if (visit == null || !siteData.isPendingDelete(visit)) {
      navigator.showVisit(this.siteData.getSettings(), site, visit, false);
    } else {
      // Ask for a visit date before opening the visit
      this.pendingDateCallback = date -> saveVisitDate(site, visit, date);
      view.showDatePicker(
          visit.getActualDate() == null ? null : DateConverter.toDate(visit.getActualDate()));
    }
  }

  void onNavigate() {
    navigator.openDirections();
  }

  /**
   * Acts only on header rows; if such a row has no coordinates, the map stays where it is. The
   * pair is read as latitude first and longitude second, matching LatLng's constructor.
   */
  void centerOnVisit(int position) {
    SiteSelectionView view = viewRef == null ? null : viewRef.get();
    if (view != null && siteData != null && siteData.isHeaderAt(position)) {
      Pair<Double, Double> coords = siteData.getCoordinates(position);
      if (coords != null) {
        navigator.centerMap(new LatLng(coords.getFirst(), coords.getSecond()));
      }
    }
  }

  /**
   * Runs from the dialog's confirm action with the visit captured at click time; the list reloads
   * once deletion calls back.
   */
  private void deleteVisit(OverviewVisitModel visit) {
    if (visit == null) return;
    analytics.trackEvent(
        new AnalyticEvent.TapEvent(
            ScreenName.SITE_SELECTION,
            "delete_visit",
            new HashMap<String, Object>() {
              {
                put("visit_id", visit.getId());
              }
            }));
    this.siteData.deleteVisitAsync(
        visit,
        result -> {
          onVisitDeleted(result);
          return null;
        });
  }

  /**
   * The four action result handlers all ignore the Boolean and reload, so the list refreshes
   * whether or not the action succeeded.
   */
  private Unit onVisitDeleted(Boolean result) {

    refresh();
    return null;
  }

  private Unit onVisitDuplicated(Boolean result) {

    refresh();
    return null;
  }

  private Unit onVisitCompleted(Boolean result) {

    refresh();
    return null;
  }

  private Unit onVisitNotCompleted(Boolean result) {

    refresh();
    return null;
  }

  /**
   * A null date from a cleared picker opens the visit without saving. Otherwise the date is
   * converted and saved first, and completeNavigation opens the visit when setVisitDate calls
   * back, whatever the saved flag.
   */
  private void saveVisitDate(SiteRepresentation site, OverviewVisitModel visit, Date date) {

    if (date == null) {
      this.navigator.showVisit(siteData.getSettings(), site, visit, false);
      return;
    }
    siteData.setVisitDate(
        visit,
        DateConverter.fromDate(date),
        saved -> {
          completeNavigation(site, visit, saved);
          return null;
        });
  }

  private Unit completeNavigation(SiteRepresentation site, OverviewVisitModel visit, Boolean result) {

    navigator.showVisit(siteData.getSettings(), site, visit, false);
    return null;
  }

  private Unit onSitesLoaded(VisitListModel result) {

    siteData = result;
    // A reload starts from the filter of the list it replaces, or none on the first load; the
    // switch and the search box show the presenter's own (restored or changed meanwhile).
    siteData.applyFilter(excludeDone, searchQuery);
    notifyView();
    return null;
  }

  /**
   * Implemented by the host screen. Every call from this presenter passes false for isDegraded.
   */
  public interface Navigator {

    void showVisit(
        DatasetWithDetails details,
        SiteRepresentation site,
        OverviewVisitModel visit,
        boolean isDegraded);

    void centerMap(LatLng coords);

    void openDirections();
  }
}
