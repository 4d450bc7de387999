/*
 * Builds the rows of a trial's site and visit list and answers per-row questions about labels,
 * status, measurement counts and allowed actions. The constructor loads the trial, its sites,
 * datasets and visits once into allItems, then calls filterItems, which derives the visible items
 * list through search, completion, collapse and empty-row passes. Every index-based method reads
 * items, so an index is only valid until the next filterItems or toggleExpand call. Counts are not
 * cached: rowTotal and rowTaken ask the counters again on each call, and dataCollectionStatus
 * calls both.
 */
package com.belvania.fieldtrials.siteselection;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.Visit;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.data.OverviewVisit;
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.triallist.TakenCounter;
import com.belvania.fieldtrials.trials.ScheduledVisitDate;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.LatLngUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.koin.core.parameter.ParametersHolder;
import org.koin.java.KoinJavaComponent;

class SiteSelectionData {
    enum Type {
        HEADER(1), ITEM(2);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Every value other than 1, including unknown ones, maps to ITEM.
         */
        static Type fromInt(int value) {
            switch (value) {
                case 1:
                    return HEADER;
                case 2:
                default:
                    return ITEM;
            }
        }
    }

    /**
     * One list row: a site header, a visit row, or the all-visits summary row (isAllVisits). A
     * null site stands for the placeholder used when the trial has no sites, and a null visit for
     * a site with no visits.
     */
    private static class Item {
        Type type;
        SiteRepresentation site;
        OverviewVisit visit;
        boolean isAllVisits;

        Item(Type type, SiteRepresentation site, OverviewVisit visit, boolean isAllVisits) {
            this.type = type;
            this.site = site;
            this.visit = visit;
            this.isAllVisits = isAllVisits;
        }
    }

    private static class SiteDetails {
        Double lat, lng;
        String partnerName, customerName;

        SiteDetails(Double lat, Double lng, String partnerName, String customerName) {
            this.lat = lat;
            this.lng = lng;
            this.partnerName = partnerName;
            this.customerName = customerName;
        }
    }

    private final OverviewVisitDataProviderInterface overviewVisitDataProvider;
    final Trial trial;
    final Dataset dataset;
    private final TotalMeasurementsCounter countTotal;
    private final TakenCounter countTaken;
    private final boolean hasHeaders;

    /**
     * True when the last filterItems pass hid the rows of unexpanded sites.
     */
    private boolean hasCollapsedItems;
    /**
     * Ids of visits known to have a stored date, filled in the constructor and extended by
     * saveDate.
     */
    private final Set<String> hasDates = new HashSet<>();
    /**
     * Site ids whose visit rows stay visible while collapsing is active; supplied by the caller
     * and returned by getExpandedSites.
     */
    private final Set<String> expandedSites = new HashSet<>();
    private boolean canCreateSite = false;

    /**
     * Full row list, built once in the constructor; items is always derived from it.
     */
    private final List<Item> allItems = new ArrayList<>();
    private List<Item> items = new ArrayList<>();

    private final List<String> scheduledVisitIds;

    private String searchSite = "";
    private boolean excludeDone = false;

    SiteSelectionData(TrialDetailProviderInterface trialDetailProvider, OverviewVisitDataProviderInterface overviewVisitDataProvider, String trialId, String datasetId, String siteId, boolean excludeDone, String searchSite, List<String> expandedSites) throws SQLException {
        this.overviewVisitDataProvider = overviewVisitDataProvider;

        // When a dataset is given, its trial is used if no trialId was passed.
        if (datasetId != null) {
            dataset = Dao.dataset.queryForId(datasetId);
            dataset.fetchDatasetDimensionMetas();
            Dao.dm.queryByDatasetDimensionMeta(dataset);

            if (trialId == null) {
                trialId = dataset.trial.id;
            }
        } else {
            dataset = null;
        }

        trial = Dao.trial.queryForId(trialId);

        boolean hasScheduledVisits = trialDetailProvider.hasScheduledVisits(trialId);
        countTotal = KoinJavaComponent.inject(TotalMeasurementsCounter.class, null, () -> new ParametersHolder(Lists.<Object>newArrayList(trial.id))).getValue();
        countTaken = new TakenCounter(Lists.newArrayList(trial));
        List<SiteRepresentation> sites = trialDetailProvider.getSites(trialId);
        // A siteId narrows the list to that one site.
        if (siteId != null) {
            sites = Lists.newArrayList(Iterables.filter(sites, s -> s.getId().equals(siteId)));
        }

        // Worked out before the null placeholder is added, so a trial without sites never gets
        // headers.
        hasHeaders = hasScheduledVisits && !sites.isEmpty();

        // A single null site ensures the loop below still produces rows for a trial with no sites.
        if (sites.size() == 0) {
            sites.add(null);
        }

        List<Dataset> datasets = Dao.dataset.byTrial(trialId);
        for (Dataset t : datasets) {
            Dao.dm.queryByDatasetDimensionMeta(t);
            Dao.mm.fetchMeasurementMetas(t);
        }

        canCreateSite = trialDetailProvider.isSiteCreationAllowed(trialId);

        // The set may hold null for the placeholder site.
        Set<String> siteIds = Sets.newHashSet(Iterables.transform(sites, s -> s == null ? null : s.getId()));

        ScheduledVisitDate allEntryDate = new ScheduledVisitDate(Collections.singletonList(trial));
        ArrayListMultimap<String, OverviewVisit> verboseVisits = overviewVisitDataProvider.fetch(trial, datasets, new PersistentFilters(), siteIds, null, allEntryDate);
        for (SiteRepresentation s : sites) {
            // Visits stored under the null key belong to no single site, so they are appended to
            // every real site.
            ArrayList<OverviewVisit> visits = Lists.newArrayList(verboseVisits.get(s == null ? null : s.getId()));
            if (s != null) {
                visits.addAll(verboseVisits.get(null));
            }

            // A site with no visits still gets one placeholder row with a null visit.
            if (visits.size() == 0) {
                visits = Lists.newArrayList((OverviewVisit) null);
            } else {
                // Sorted by ascending order field.
                Collections.sort(visits, (a, b) -> a.order - b.order);
            }

            if (s != null && hasHeaders) {
                allItems.add(new Item(Type.HEADER, s, null, false));
            }

            for (OverviewVisit v : visits) {
                allItems.add(new Item(Type.ITEM, s, v, false));
            }

            // A summary row follows when there are scheduled visits and more than one visit row;
            // for example, a site with three visits gives a header, three visit rows and the
            // summary, five rows in all.
            if (hasScheduledVisits && visits.size() > 1) {
                allItems.add(new Item(Type.ITEM, s, null, true));
            }
        }

        // Finds which of the fetched visits already have a date, so requiresDate can skip the date
        // prompt for them.
        List<Visit> checkVisits = Dao.visit.queryBuilder()
                .where()
                .isNotNull("date")
                .and()
                .in("_id", Iterables.transform(verboseVisits.values(), v -> v.id))
                .query();

        for (Visit visit : checkVisits) {
            hasDates.add(visit.id);
        }

        scheduledVisitIds = Lists.newArrayList(Iterables.transform(Dao.scheduledVisit.queryBuilder().where().eq("trial_id", trialId).query(), v -> v.id));

        this.expandedSites.addAll(expandedSites);

        filterItems(excludeDone, searchSite);
    }

    private Boolean searchDoesNotMatchItemSite(Item item) {
        // A null site never counts as a mismatch, so rows without a site are kept by the search.
        return (item.site != null) && (!item.site.getName().toLowerCase().contains(searchSite.toLowerCase()));
    }

    private Boolean searchDoesNotMatchItemVisit(Item item) {
        return (item.visit != null) && (!item.visit.name.toLowerCase().contains(searchSite.toLowerCase()));
    }

    /**
     * Runs up to three passes, each building a new list from items. items is reset to allItems
     * first, and each pass swaps in its result before the next, because dataCollectionStatus and
     * rowTotal look rows up by index in items, so the loop index must point into the list being
     * walked.
     */
    void filterItems(boolean excludeDone, String searchSite) {
        this.excludeDone = excludeDone;
        this.searchSite = searchSite;

        items = allItems;

        String query = searchSite.toLowerCase();

        if (excludeDone || !TextUtils.isEmpty(query)) {
            List<Item> newItems = new ArrayList<>();

            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);

                // Rows without a visit (headers, placeholders, summaries) always pass the
                // completion test; visit rows are dropped when DONE or marked completed.
                if (!excludeDone || item.visit == null || !(dataCollectionStatus(i).equals(DataCollectionStatus.DONE) || item.visit.markedCompleted)) {
                    // A row is removed only when both its site name and its visit name fail to
                    // contain the query, ignoring case; headers have no visit and so always
                    // survive.
                    if (TextUtils.isEmpty(query) || !searchDoesNotMatchItemSite(item) || !searchDoesNotMatchItemVisit(item)) {
                        newItems.add(item);
                    }
                }
            }

            items = newItems;
        }

        // Collapsing applies only past 20 rows and only with headers; for example, 25 rows with no
        // expanded site leave just the headers and any rows without a site.
        hasCollapsedItems = items.size() > 20 && hasHeaders;
        if (hasCollapsedItems) {
            List<Item> newItems = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.type.equals(Type.HEADER) || item.site == null || expandedSites.contains(item.site.getId())) {
                    newItems.add(item);
                }
            }
            items = newItems;
        }

        List<Item> newItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);

            // Headers are always kept; visit, placeholder and summary rows with a total of zero
            // measurements are dropped. Since headers survive every pass, with headers the first
            // row is always a header.
            if (!item.type.equals(Type.ITEM) || rowTotal(i) != 0) {
                newItems.add(item);
            }
        }

        items = newItems;
    }

    boolean hasCollapsedItems() {
        return hasCollapsedItems;
    }

    ArrayList<String> getExpandedSites() {
        return Lists.newArrayList(expandedSites);
    }

    boolean isExpanded(int idx) {
        Item item = items.get(idx);
        // Only header rows can be expanded.
        return item.type.equals(Type.HEADER) && (item.site == null || expandedSites.contains(item.site.getId()));
    }

    void toggleExpand(int idx) {
        Item item = items.get(idx);
        if (item.type.equals(Type.HEADER) && item.site != null) {
            if (expandedSites.contains(item.site.getId())) {
                expandedSites.remove(item.site.getId());
            } else {
                expandedSites.add(item.site.getId());
            }

            // Rebuilds items with the stored filters, which moves the indices of the rows that
            // follow.
            filterItems(excludeDone, searchSite);
        }
    }

    boolean hasScheduledVisits() {
        // Based on the scheduled visit rows stored for the trial.
        return !scheduledVisitIds.isEmpty();
    }

    boolean hasSites() {
        // allItems always holds at least one row, and its first row has a null site only when the
        // placeholder was used.
        return allItems.size() > 0 && allItems.get(0).site != null;
    }

    boolean canCreateSite() {
        // Preview trials never allow creating sites.
        return !trial.isPreview() && canCreateSite;
    }

    boolean hasHeaders() {
        return hasHeaders;
    }

    int count() {
        return items.size();
    }

    /**
     * Linear search for the header of the row's site, compared with Objects.equal; returns -1 when
     * no such header is shown, as when there are no headers.
     */
    int headerIndex(int itemIdx) {
        SiteRepresentation site = items.get(itemIdx).site;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.type.equals(Type.HEADER) && Objects.equal(item.site, site)) {
                return i;
            }
        }
        return -1;
    }

    Type type(int idx) {
        return items.get(idx).type;
    }

    String title(int idx) {
        Context ctx = FieldTrialsApplication.getInstance();

        Item item = items.get(idx);
        if (item.isAllVisits) {
            return ctx.getString(R.string.all_visits);
        } else if (item.type.equals(Type.HEADER) || item.visit == null) {
            return itemHeader(idx);
        } else {
            return item.visit.name;
        }
    }

    /**
     * Joins the non-empty parts with " - ": a site "Plot A" with partner "Lab 2" and no customer
     * gives "Plot A - Lab 2". The placeholder site gives an empty string.
     */
    String itemHeader(int itemIdx) {
        SiteRepresentation site = items.get(itemIdx).site;
        if (site == null) {
            return "";
        }

        String text = site.getName();

        if (!TextUtils.isEmpty(site.getPartnerName())) {
            text += " - " + site.getPartnerName();
        }

        if (!TextUtils.isEmpty(site.getCustomerName())) {
            text += " - " + site.getCustomerName();
        }

        return text;
    }

    /**
     * Returns null for rows without a visit. When a visit has both dates, the visit date comes on
     * the first line and the scheduled text on the second.
     */
    String subtitle(int idx) {
        OverviewVisit visit = items.get(idx).visit;
        if (visit == null) {
            return null;
        } else if (visit.scheduledDate == null) {
            return FormattingUtils.formatDate(visit.visitDate);
        } else {
            String scheduledDateString = FieldTrialsApplication.getInstance().getString(R.string.scheduled_for, FormattingUtils.formatDate(visit.scheduledDate));

            if (visit.visitDate == null) {
                return scheduledDateString;
            } else {
                return String.format(Locale.getDefault(), "%s\n%s", FormattingUtils.formatDate(visit.visitDate), scheduledDateString);
            }
        }

    }

    public String status(int itemIdx) {
        OverviewVisit visit = items.get(itemIdx).visit;
        if (visit == null) {
            return null;
        } else {
            DataCollectionStatus status = dataCollectionStatus(itemIdx);
            // A visit counts as complete if it is marked completed or its measurements are all
            // taken.
            return visit.markedCompleted || status == DataCollectionStatus.DONE ? FieldTrialsApplication.getInstance().getString(R.string.complete) : FieldTrialsApplication.getInstance().getString(R.string.incomplete);
        }
    }

    public int statusColor(int itemIdx) {
        OverviewVisit visit = items.get(itemIdx).visit;
        if (visit == null) {
            // Rows without a visit get 0 instead of a color.
            return 0;
        } else {
            DataCollectionStatus status = dataCollectionStatus(itemIdx);
            return visit.markedCompleted || status == DataCollectionStatus.DONE ? ContextCompat.getColor(FieldTrialsApplication.getInstance().getApplicationContext(), R.color.green_A700) : ContextCompat.getColor(FieldTrialsApplication.getInstance().getApplicationContext(), R.color.grey_500);
        }
    }

    public boolean isOptionsEnabled(int itemIdx) {
        OverviewVisit visit = items.get(itemIdx).visit;
        if (visit == null) {
            return false;
        } else {
            DataCollectionStatus status = dataCollectionStatus(itemIdx);
            return canDuplicate(itemIdx) || canDelete(itemIdx) || (status != DataCollectionStatus.DONE);
        }
    }

    boolean siteHasLocation(int itemIdx) {
        SiteRepresentation site = items.get(itemIdx).site;
        if (site == null) {
            return false;
        } else {
            // Both coordinates must be present; callers can check this before using siteLocation.
            return site.getLat() != null && site.getLng() != null;
        }
    }

    LatLng siteLocation(int itemIdx) {
        SiteRepresentation site = items.get(itemIdx).site;
        if (site == null) {
            return null;
        } else {
            return LatLngUtils.Companion.createLatLng(site.getLat(), site.getLng());
        }
    }

    /**
     * Reduces a row to the filter used by the counters: the row's site as a list holding only its
     * id and name (empty for no site), and either the visit's single scheduled visit id or, for
     * rows without a visit such as the summary row, all of the trial's scheduled visit ids.
     */
    private Pair<List<SiteRepresentation>, List<String>> getSitesAndScheduledVisitIds(int itemIdx) {
        SiteRepresentation site = site(itemIdx);
        OverviewVisit visit = visit(itemIdx);

        List<SiteRepresentation> sites = site == null ? new ArrayList<>() : Lists.newArrayList(new SiteRepresentation(site.getId(), site.getName(), null, null, null, null, null, null));
        List<String> scheduledVisitIdsForSearch = visit == null ? scheduledVisitIds : Lists.newArrayList(visit.scheduledVisitId);
        return new Pair<>(sites, scheduledVisitIdsForSearch);
    }

    long rowTotal(int itemIdx) {
        Pair<List<SiteRepresentation>, List<String>> sitesAndScheduledVisitIds = getSitesAndScheduledVisitIds(itemIdx);
        List<SiteRepresentation> sites = sitesAndScheduledVisitIds.first;
        List<String> scheduledVisitIdsForSearch = sitesAndScheduledVisitIds.second;

        List<String> siteIdList = new ArrayList<>();
        for (SiteRepresentation s: sites) {
            siteIdList.add(s.getId());
        }

        long count = 0;

        // With no scheduled visit ids, one count over all visits is taken with a null id;
        // otherwise counts are summed per id, so a summary row over 3 scheduled visits makes 3
        // calls. The last argument is true for every row except the summary row.
        if (scheduledVisitIdsForSearch.isEmpty()) {
            // all visits
            count += countTotal.count(trial.id, null, siteIdList,!items.get(itemIdx).isAllVisits);
        }

        for (String scheduledVisitId : scheduledVisitIdsForSearch) {
            count += countTotal.count(trial.id, scheduledVisitId, siteIdList, !items.get(itemIdx).isAllVisits);
        }
        return count;
    }

    long rowTaken(int itemIdx) {
        Pair<List<SiteRepresentation>, List<String>> sitesAndScheduledVisitIds = getSitesAndScheduledVisitIds(itemIdx);
        List<SiteRepresentation> sites = sitesAndScheduledVisitIds.first;
        List<String> scheduledVisitIdsForSearch = sitesAndScheduledVisitIds.second;

        OverviewVisit verboseVisit = visit(itemIdx);
        // The visit id narrows the taken count to one visit; rows without a visit pass null.
        String visitId = verboseVisit == null ? null : verboseVisit.id;

        long count = 0;
        if (scheduledVisitIdsForSearch.isEmpty()) {
            // all visits
            count += countTaken.count(trial.id, null, visitId, sites);
        }

        for (String scheduledVisitId : scheduledVisitIdsForSearch) {
            count += countTaken.count(trial.id, scheduledVisitId, visitId, sites);
        }

        return count;
    }

    DataCollectionStatus dataCollectionStatus(int itemIdx) {
        OverviewVisit verboseVisit = visit(itemIdx);
        // Each call queries both counters, so a status lookup costs two full counts.
        return DataCollectionStatus.forDate(verboseVisit == null ? null : verboseVisit.scheduledDate, rowTaken(itemIdx), rowTotal(itemIdx));
    }

    int firstItemIndex() {
        // Headers are never filtered out, so the first row is a header whenever headers exist.
        return hasHeaders() ? 1 : 0;
    }

    SiteRepresentation site(int itemIdx) {
        return items.get(itemIdx).site;
    }

    OverviewVisit visit(int itemIdx) {
        return items.get(itemIdx).visit;
    }

    boolean requiresDate(OverviewVisit visit) {
        // The prompt is needed only if the visit asks for it and no date is known for it yet.
        return !hasDates.contains(visit.id) && visit.shouldShowDatePopup;
    }

    void saveDate(OverviewVisit visit, Date date, Runnable next) {
        // A null date or a preview trial skips saving and runs next at once.
        if (date == null || trial.isPreview()) {
            next.run();
            return;
        }

        // The in-memory visit and hasDates are updated before the stored record, which is first
        // made to exist and then given the date; next goes to runThrowing with that work.
        visit.visitDate = date;
        hasDates.add(visit.id);
        Dao.visit.runThrowing(() -> {
            Dao.visit.ensureExists(visit.scheduledVisitId, visit.id, visit.siteId);
            Dao.visit.updateDate(visit.id, date);
        }, next);
    }

    boolean canDelete(int position) {
        OverviewVisit verboseVisit = visit(position);
        return verboseVisit != null && verboseVisit.canDelete && !trial.isPreview();
    }

    boolean canDuplicate(int position) {
        OverviewVisit verboseVisit = visit(position);
        return verboseVisit != null && verboseVisit.canAdd && !trial.isPreview();
    }

    boolean canMarkCompletion(int position) {
        OverviewVisit verboseVisit = visit(position);
        return verboseVisit != null && !trial.isPreview();
    }

    boolean isMarkedCompleted(int position) {
        OverviewVisit verboseVisit = visit(position);
        return verboseVisit != null && verboseVisit.markedCompleted;
    }

    void delete(OverviewVisit v, Runnable next) {
        // On a preview trial this returns without running next.
        if (trial.isPreview()) {
            return;
        }

        Dao.visit.runThrowing(() -> OverviewData.deleteVisit(v), next);
    }

    void duplicate(OverviewVisit v, Runnable next) {
        // On a preview trial this returns without running next.
        if (trial.isPreview()) {
            return;
        }

        Dao.visit.runThrowing(() -> OverviewData.duplicateVisit(v), next);
    }

    void markVisitCompleted(OverviewVisit v, boolean markedCompleted, Runnable next) {
        Dao.visit.runThrowing(() -> OverviewData.markVisitCompleted(v, markedCompleted), next);
    }
}
