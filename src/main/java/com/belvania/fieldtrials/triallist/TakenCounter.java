/*
 * Precomputes, for a set of trials, how many facts are recorded that are not deleted, invalid or
 * optional, and answers count queries from that cache. The constructor runs one grouped SQL query
 * per dataset of those trials. It stores each row under a key of trial, scheduled visit and site,
 * keeping the dataset id, visit id and count as the value. The count methods then sum matching
 * entries: per site list and visit, over several scheduled visits, or per dataset.
 */
package com.belvania.fieldtrials.triallist;

import androidx.core.util.Pair;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.j256.ormlite.dao.GenericRawResults;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.siteselection.SiteRepresentation;
import com.belvania.fieldtrials.utils.CollectionUtils;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.DatabaseUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TakenCounter {
    private static final String TAG = "TakenCounter";

    /**
     * Equality and hash cover all three ids and accept nulls, so a null scheduled-visit or site id
     * forms a key of its own.
     */
    private static class Key {
        String trialId;
        String svId;
        String siteId;

        public Key(String trialId, String svId, String siteId) {
            this.trialId = trialId;
            this.svId = svId;
            this.siteId = siteId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return Objects.equals(trialId, key.trialId) && Objects.equals(svId, key.svId) && Objects.equals(siteId, key.siteId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(trialId, svId, siteId);
        }
    }

    private static class Value {
        String dsId;
        String visitId;
        int count;

        public Value(String dsId, String visitId, int count) {
            this.dsId = dsId;
            this.visitId = visitId;
            this.count = count;
        }
    }

    /**
     * A key can hold several values, one per dataset and visit from the query's grouping.
     */
    private final Multimap<Key, Value> counts = MultimapBuilder.hashKeys().arrayListValues().build();

    public TakenCounter(List<Trial> trials) throws SQLException {

        // Empty input leaves counts empty, so every count method returns 0.
        if (trials.isEmpty()) {
            return;
        }

        String[] trialIds = DatabaseUtils.asIdArray(trials);

        // site id SQL expression and its bind arguments
        Pair<String, ? extends Collection<String>> siteIdExprs = AbstractModelWithDimensions.siteIdExpr(trialIds);

        List<String> datasetIds = Dao.dataset.idsByTrials(trialIds);
        Multimap<String, Integer> mesIds = Dao.mm.internalOrderByDatasetAndNotDerived(datasetIds);

        for (String dataset : datasetIds) {
            // Starting at 0 keeps the expression valid when a dataset has no measurement columns.
            // With orders 1 and 3 it becomes 0+ COUNT(mes_1)+ COUNT(mes_3), which counts the
            // non-null values in those columns.
            StringBuilder sumColumn = new StringBuilder("0");

            for (int order: mesIds.get(dataset)) {
                // Add the fact column to the sum
                sumColumn
                    .append("+ COUNT(mes_")
                    .append(order)
                    .append(")");
            }

            // The argument order must follow the placeholders in the SQL text: the site id
            // expression's arguments, then the dataset id, then one per trial id.
            List<String> args = new ArrayList<>(siteIdExprs.second); // siteId
            String q = "SELECT \n" +
                "    d.trial_id,\n" +
                "    v.scheduledVisit_id, \n" +
                siteIdExprs.first + ",\n" + // siteId
                "    d._id,\n" +
                "    v._id, \n" +
                sumColumn + "\n" +
                "FROM \n" +
                "    fact f\n" +
                "        JOIN \n" +
                "    dataset d ON d._id = f.dataset_id\n" +
                "        LEFT JOIN \n" +
                "    visit v ON v._id = f.visit_id\n" +
                "WHERE \n" +
                "    f.dataset_id = ?\n" +
                "    AND NOT f.deleted\n" +
                "    AND (v._id IS NULL OR NOT v.deleted)\n" +
                "    AND NOT f.invalid\n" +
                "    AND NOT f.optional\n" +
                "    AND d.trial_id IN (" + DatabaseUtils.placeholders(trials.size()) + ")\n" +
                "GROUP BY 1, 2, 3, 4, 5";

            args.add(dataset);
            args.addAll(DatabaseUtils.asIdList(trials));

            // A failing query is logged and that dataset adds nothing; the try-with-resources
            // block closes the results.
            try (
                GenericRawResults<String[]> result = Dao.trial.queryRaw(
                    q,
                    CollectionUtils.toStringArray(args)
                )
            ) {
                for (String[] row: result) {
                    // Because visit is LEFT JOINed, a fact without a visit yields a null
                    // scheduled-visit id and is stored under that null key.
                    counts.put(
                        new Key(row[0], row[1], row[2]), // trialId, svId, siteId
                        new Value(row[3], row[4], Integer.parseInt(row[5])) // dsId, visitid, count
                    );
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception while counting taken observations", e);
            }
        }
    }

    /**
     * Returns the number of facts for the given combination.
     * Pass null for visitId to count across all visits.
     */
    public int count(String trialId, String svId, String visitId, Collection<SiteRepresentation> sites) {
        // Sums entries for each given site, then adds entries stored with a null site id whatever
        // sites are passed. Example: S1 with 3 and S2 with 2, plus 1 under a null site, gives 6.
        int count = 0;

        for (SiteRepresentation site: sites) {
            // A site passed twice is counted twice.
            for (Value val: this.counts.get(new Key(trialId, svId, site.getId()))) {
                if (visitId == null || visitId.equals(val.visitId)) {
                    count += val.count;
                }
            }
        }

        for (Value val: this.counts.get(new Key(trialId, svId, null))) {
            if (visitId == null || visitId.equals(val.visitId)) {
                count += val.count;
            }
        }


        return count;
    }

    /**
     * Returns the number of facts for the given scheduled visit.
     */
    public Integer count(String trialId, List<ScheduledVisit> svs, Collection<SiteRepresentation> sites) {
        Integer count = 0;
        for (ScheduledVisit sv: svs) {
            // Passing null as visitId includes all visits of each scheduled visit.
            count += this.count(trialId, sv.id, null, sites);
        }
        return count;
    }

    /**
     * Returns the number of facts for the given trial dataset.
     */
    public int countDataset(String trialId, String datasetId) {
        int count = 0;
        // Scans every entry, so all scheduled visits, sites and visits of the trial are included.
        for (Map.Entry<Key, Value> kvEntry: this.counts.entries()) {
            if (kvEntry.getKey().trialId.equals(trialId) && kvEntry.getValue().dsId.equals(datasetId)) {
                count += kvEntry.getValue().count;
            }
        }
        return count;
    }
}
