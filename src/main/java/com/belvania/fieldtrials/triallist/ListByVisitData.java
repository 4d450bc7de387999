/*
 * Builds the visit tab's rows: one Item per pair of scheduled visit and date. Each Item holds its
 * trial, the sites sharing that date, and the taken and total counts over those sites. load groups
 * sites by that pair, turns each group into an Item and sorts all items by date, trial name and
 * visit order. filterItems then derives the shown list from allItems, dropping rows whose status
 * is DONE when excludeDone is on. Every position-based read, including nextToCollect, uses that
 * filtered list.
 */
package com.belvania.fieldtrials.triallist;

import androidx.core.util.Pair;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.siteselection.DataCollectionStatus;
import com.belvania.fieldtrials.siteselection.SiteRepresentation;
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface;
import com.belvania.fieldtrials.trials.ScheduledVisitDate;
import com.belvania.fieldtrials.utils.DatabaseUtils;
import com.belvania.fieldtrials.utils.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;

import org.koin.core.parameter.ParametersHolderKt;
import org.koin.java.KoinJavaComponent;

public class ListByVisitData {
    /**
     * One row; sites never contains null and is sorted by name, while date may be null.
     */
    static class Item {
        String trialId;
        String trialName;
        ScheduledVisit sv;
        Date date;
        List<SiteRepresentation> sites;
        int takenCount;
        int totalCount;
    }

    boolean needsLoad = true;
    private boolean excludeDone = false;
    /**
     * allItems keeps every loaded row in sorted order; items is the subset shown, rebuilt by
     * filterItems.
     */
    private List<Item> allItems = new ArrayList<>();
    private List<Item> items = new ArrayList<>();

    private final Lazy<TrialDetailProviderInterface> trialDetailProvider = KoinJavaComponent.inject(TrialDetailProviderInterface.class);

    ListByVisitData() {}

    ListByVisitData(ListByVisitData d) {
        this.needsLoad = d.needsLoad;
        this.excludeDone = d.excludeDone;
        this.allItems = new ArrayList<>(d.allItems);
        this.items = new ArrayList<>(d.items);
    }

    void invalidateList() {
        this.needsLoad = true;
        this.allItems = new ArrayList<>();
        this.items = new ArrayList<>();
    }

    void setExcludeDone(boolean excludeDone) {
        this.excludeDone = excludeDone;
        // Refilters the rows already loaded, without reloading.
        filterItems();
    }

    void load(List<Trial> sourceTrials, String partnerId, String customerId) throws SQLException {
        // An empty trial list clears both lists and marks the data loaded without calling the
        // providers or counters.
        if (sourceTrials.isEmpty()) {
            this.needsLoad = false;
            this.allItems = new ArrayList<>();
            this.items = new ArrayList<>();
            return;
        }

        List<String> trialIds = new ArrayList<>();

        for (Trial t : sourceTrials) {
            trialIds.add(t.id);
        }

        // Maps trial id to trial for name lookups; Guava's uniqueIndex throws if two trials share
        // an id.
        Map<String, Trial> trials = Maps.uniqueIndex(sourceTrials, AbstractModelWithId::getId);

        List<ScheduledVisit> scheduledVisits = trialDetailProvider.getValue().getScheduledVisits(DatabaseUtils.asIdList(sourceTrials));
        ScheduledVisitDate scheduledVisitDate = new ScheduledVisitDate(sourceTrials);
        SetMultimap<String, SiteRepresentation> sites = trialDetailProvider.getValue().getSites(trialIds);

        TotalMeasurementsCounter total = (TotalMeasurementsCounter) KoinJavaComponent.inject(
                TotalMeasurementsCounter.class,
                null,
                () -> ParametersHolderKt.parametersOf(trialIds)
        ).getValue();

        TakenCounter taken = new TakenCounter(sourceTrials);

        Multimap<Pair<ScheduledVisit, Date>, SiteRepresentation> itemsMap = MultimapBuilder.hashKeys().arrayListValues().build();
        for (ScheduledVisit sv : scheduledVisits) {
            // In this branch the visit gets a single row keyed on the date computed without a
            // site. The null value only makes the key exist and is filtered out later.
            if (!sites.containsKey(sv.trial.id) /* Trial without site */
                    || !total.hasSites(sv.trial.id, sv.id) /* Scheduled Visit without site (all sites are "PLANNED")*/) {
                Date date = scheduledVisitDate.forScheduledVisit(sv, null);
                itemsMap.put(new Pair<>(sv, date), null);
            } else {
                for (SiteRepresentation site : sites.get(sv.trial.id)) {
                    // A null partner or customer filter accepts every site. If every site is
                    // skipped, the visit gets no row at all.
                    if (
                            ((partnerId != null) && (!partnerId.equals(site.getPartnerId())))
                            || ((customerId != null) && (!customerId.equals(site.getCustomerId())))
                    ) {
                        continue;
                    }
                    Date date = scheduledVisitDate.forScheduledVisit(sv, site.getId());
                    // Sites with equal dates share one key, so a visit yields one row per distinct
                    // date.
                    itemsMap.put(new Pair<>(sv, date), site);
                }
            }
        }

        this.allItems.clear();
        for (Pair<ScheduledVisit, Date> svAndDate : itemsMap.keySet()) {
            ScheduledVisit sv = svAndDate.first;
            Date date = svAndDate.second;

            Item item = new Item();
            item.trialId = sv.trial.id;
            item.trialName = trials.get(item.trialId).name;
            item.sv = sv;
            item.date = date;
            // Removing the null placeholder leaves siteless rows with an empty site list for the
            // counters.
            item.sites = Lists.newArrayList(Iterables.filter(itemsMap.get(svAndDate), Objects::nonNull));
            Collections.sort(item.sites, (s1, s2) -> s1.getName().compareTo(s2.getName()));

            List<String> siteIds = new ArrayList<>();
            for (SiteRepresentation s : item.sites) {
                siteIds.add(s.getId());
            }

            item.totalCount = total.count(sv.trial.id, sv.id, siteIds, false);
            item.takenCount = taken.count(sv.trial.id, sv.id, null, item.sites);
            this.allItems.add(item);
        }

        // Undated rows sort first, and equal dates fall back to trial name, then visit order.
        Collections.sort(this.allItems, (first, second) -> {
            Date d1 = first.date;
            Date d2 = second.date;

            int diffDates = 0;
            if (d1 == null && d2 == null) {
                diffDates = 0;
            } else if (d1 == null) {
                diffDates = -1;
            } else if (d2 == null) {
                diffDates = 1;
            } else {
                // The millisecond difference is clamped to -1, 0 or 1 before the int cast, so
                // large gaps cannot overflow. For example, a 3-day gap of 259200000 ms becomes 1.
                diffDates = (int) Math.max(-1, Math.min(1, d1.getTime() - d2.getTime()));
            }
            if (diffDates == 0) {
                int trialcmp = first.trialName.compareTo(second.trialName);
                if (trialcmp == 0) {
                    return first.sv.order - second.sv.order;
                }
                return trialcmp;
            }
            return diffDates;
        });

        filterItems();
        this.needsLoad = false;
    }

    private void filterItems() {
        // Either way, items becomes a new list separate from allItems, so filtering never alters
        // the loaded rows.
        if (this.excludeDone) {
            this.items = Lists.newArrayList(
                    Iterables.filter(this.allItems, item -> !DataCollectionStatus.forDate(item.date, item.takenCount, item.totalCount).equals(DataCollectionStatus.DONE))
            );
        } else {
            this.items = Lists.newArrayList(this.allItems);
        }
    }

    int count() {
        return this.items.size();
    }

    Item item(int position) {
        return this.items.get(position);
    }

    /**
     * Returns the index, in the filtered list, of the first row that isNextToCollect accepts, or
     * -1 if none does.
     */
    int nextToCollect() {
        for (int idx = 0; idx < this.count(); idx++) {
            if (isNextToCollect(idx)) {
                return idx;
            }
        }
        return -1;
    }

    boolean isNextToCollect(int position) {
        Date visitDate = this.item(position).date;
        if (visitDate == null) {
            return false;
        }
        Date now = new Date();
        // A row qualifies when diffDays(now, date) is non-negative and the row before it is
        // undated or has a negative diffDays. In the date-sorted list this marks the first row
        // past that boundary; the first row needs only its own date.
        if (DateUtils.diffDays(now, visitDate) >= 0) {
            if (position > 0) {
                Date previousDate = this.item(position - 1).date;
                return previousDate == null
                    || DateUtils.diffDays(now, previousDate) < 0;
            } else {
                return true;
            }
        }
        return false;
    }

    DataCollectionStatus status(int position) {
        Item item = item(position);
        return DataCollectionStatus.forDate(item.date, item.takenCount, item.totalCount);
    }
}
