/*
 * Holds the trial tab's rows: the loaded trials plus, per trial id, cached sums of taken and total
 * measurement counts. load replaces the list and fills both caches. It fetches sites per trial,
 * reads scheduled-visit ids per trial with one SQL query, then sums the two counters over each
 * trial's visits. The position-based reads index into the list from the last load. needsLoad tells
 * the caller whether a load is still due.
 */
package com.belvania.fieldtrials.triallist;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.siteselection.SiteRepresentation;
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.DatabaseUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;

import org.koin.core.parameter.ParametersHolderKt;
import org.koin.java.KoinJavaComponent;

class ListByTrialData {
    boolean needsLoad = true;
    private List<Trial> trials = new ArrayList<>();
    private Map<String, Integer> cachedTaken = new HashMap<>();
    private Map<String, Integer> cachedTotal = new HashMap<>();
    private Lazy<TrialDetailProviderInterface> trialDetailProvider = KoinJavaComponent.inject(TrialDetailProviderInterface.class);

    ListByTrialData() {}

    ListByTrialData(ListByTrialData d) {
        this.needsLoad = d.needsLoad;
        this.trials = new ArrayList<>(this.trials);
        this.cachedTaken = new HashMap<>(this.cachedTaken);
        this.cachedTotal = new HashMap<>(this.cachedTotal);
    }

    /**
     * Marks the data stale and empties the list, so count returns 0 until the next load.
     */
    void invalidateList() {
        this.needsLoad = true;
        this.trials = new ArrayList<>();
    }

    void load(List<Trial> trials) throws SQLException {
        this.trials = trials;
        this.cachedTaken.clear();
        this.cachedTotal.clear();

        List<String> trialIds = new ArrayList<>();
        for (Trial t : this.trials) {
            trialIds.add(t.id);
        }

        // An empty list skips all queries; the caches stay empty and needsLoad still becomes
        // false.
        if (!trials.isEmpty()) {
            SetMultimap<String, SiteRepresentation> sites = trialDetailProvider.getValue().getSites(trialIds);

            TotalMeasurementsCounter total = (TotalMeasurementsCounter) KoinJavaComponent.inject(
                TotalMeasurementsCounter.class,
                null,
                () -> ParametersHolderKt.parametersOf(trialIds)
            ).getValue();

            TakenCounter taken = new TakenCounter(trials);

            Multimap<String, String> trialIdToSvIds = MultimapBuilder.hashKeys().arrayListValues().build();
            String query =
                    "SELECT trial_id, _id " +
                    "FROM scheduledvisit " +
                    "WHERE trial_id IN (" + DatabaseUtils.placeholders(trials.size()) + ")";
            // Each row is a trial id and a scheduled visit id. The trial ids are bound as
            // arguments, one placeholder each.
            for (String[] row : Dao.trial.queryRaw(query, DatabaseUtils.asIdArray(trials))) {
                trialIdToSvIds.put(row[0], row[1]);
            }

            for (Trial t : this.trials) {
                // Trial without Scheduled Visits, create fake scheduled visit item (to compute total measurements)
                Collection<String> svIds = trialIdToSvIds.get(t.id);
                if (svIds.isEmpty()) {
                    // With one null entry, the loop below runs once and passes null as the visit
                    // id to both counters.
                    svIds = Lists.newArrayList(new String[] { null });
                }

                // Compute the sum aggregated of total sites & taken data
                List<String> siteIds = new ArrayList<>();
                for (SiteRepresentation site : sites.get(t.id)) {
                    siteIds.add(site.getId());
                }

                int totalSum = 0;
                int takenSum = 0;
                // Example: a trial with visits A and B, where total.count gives 10 and 6 and
                // taken.count gives 4 and 6, caches a total of 16 and a taken count of 10.
                for (String svId : svIds) {
                    int totalItem = total.count(t.id, svId, siteIds, false);
                    totalSum += totalItem;
                    int takenItem = taken.count(t.id, svId, null, sites.get(t.id));
                    takenSum += takenItem;
                }

                this.cachedTotal.put(t.id, totalSum);
                this.cachedTaken.put(t.id, takenSum);
            }
        }

        this.needsLoad = false;
    }

    int count() {
        return this.trials.size();
    }

    Trial trial(int position) {
        return this.trials.get(position);
    }

    int takenCount(int position) {
        Trial t = trial(position);
        if (this.cachedTaken.containsKey(t.id)) {
            // A trial with no cached entry reports 0.
            return this.cachedTaken.get(t.id);
        } else {
            return 0;
        }
    }

    int totalCount(int position) {
        Trial t = trial(position);
        if (this.cachedTotal.containsKey(t.id)) {
            return this.cachedTotal.get(t.id);
        } else {
            return 0;
        }
    }
}
