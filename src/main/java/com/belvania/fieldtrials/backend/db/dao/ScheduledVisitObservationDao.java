/*
 * Data access for scheduled visit observations, plus ScheduledObservations, an in-memory index
 * built once from a raw join. The index records, for each dataset, which scheduled visits and
 * which BrameTor internal orders it has. Its two multimaps are keyed by dataset id and hold
 * parallel value lists, so the same position in both comes from one result row. Readers pick
 * positions through filteredIndexes, which honours filterByScheduledVisitId. countRequired falls
 * back to the dataset's measurement metas when its trial has no visits at all.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.DatabaseUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DAO for {@link ScheduledVisitObservation} Java model.
 */
public class ScheduledVisitObservationDao extends BaseDao<ScheduledVisitObservation, String> implements DeletableByTrialEntity {

    public ScheduledVisitObservationDao(ConnectionSource connectionSource, Class<ScheduledVisitObservation> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Deletes observations whose scheduled visit is not among the kept trials' visits, in one
     * statement with a subquery.
     */
    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        DeleteBuilder<ScheduledVisitObservation, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn("scheduledVisit_id", Dao.scheduledVisit.getIdByTrials(trialIds));
        deleteBuilder.delete();
    }

    public static class ScheduledObservations {
        
        /**
         * Maps dataset id to visit ids in result-row order; array-list values keep duplicates and
         * order, which the positional pairing with internalNumbers needs.
         */
        private Multimap<String, String> scVisitIds = MultimapBuilder.hashKeys().arrayListValues().build();
        private Multimap<String, Integer> internalNumbers = MultimapBuilder.hashKeys().arrayListValues().build();
        /**
         * Trials that appeared in at least one joined row.
         */
        private Set<String> trialsWithVisits = new HashSet<>();
        
        /**
         * Set this before calling the readers; when it is non-null, only rows whose visit id
         * equals it are returned.
         */
        public String filterByScheduledVisitId = null;
        
        /**
         * With no trials it returns at once and the index stays empty, so hasVisits is false for
         * every dataset. Otherwise the join goes from observation to BrameTor to dataset, with one
         * placeholder per trial id.
         */
        public ScheduledObservations(List<Trial> trials) throws SQLException {
            if (trials.size() == 0) {
                return;
            }
            
            List<String> trialIds = Lists.newArrayList(Iterables.transform(trials, t -> t.id));
            String query =
                    "SELECT " +
                    "    d.trial_id," +
                    "    mm.dataset_id," +
                    "    mm.internalOrder," +
                    "    svo.scheduledVisit_id " +
                    "FROM " +
                    "    scheduledvisitobservation svo " +
                    "        JOIN " +
                    "    brametor mm ON mm._id = svo.brameTor_id " +
                    "        JOIN " +
                    "    dataset d ON d._id = mm.dataset_id " +
                    "WHERE " +
                    "    d.trial_id IN (" + DatabaseUtils.placeholders(trialIds.size()) + ")";
            
            GenericRawResults<String[]> results = Dao.scheduledVisit.queryRaw(query, trialIds.toArray(new String[0]));
            // Columns come back as strings: trial id, dataset id, internal order, visit id. Each
            // row adds one entry to both multimaps under the dataset id, which keeps them in step.
            for (String[] r : results) {
                scVisitIds.put(r[1], r[3]);
                internalNumbers.put(r[1], Integer.parseInt(r[2]));
                trialsWithVisits.add(r[0]);
            }
        }
        
        boolean hasVisits(Dataset ds) {
            return trialsWithVisits.contains(ds.trial.id);
        }
        
        /**
         * Positions from filteredIndexes select the matching internal orders. Example: rows (v1,
         * 3), (v2, 5), (v1, 7) with filter v1 give indexes 0 and 2, so the result is 3 and 7.
         */
        Iterable<Integer> internalNumbers(Dataset ds) {
            List<Integer> queryResultNumbers = Lists.newArrayList(this.internalNumbers.get(ds.id));
            return Iterables.transform(this.filteredIndexes(ds.id), idx -> queryResultNumbers.get(idx));
        }
        
        Iterable<String> scheduledVisitIds(Dataset ds) {
            List<String> queryResultIds = Lists.newArrayList(this.scVisitIds.get(ds.id));
            return Iterables.transform(this.filteredIndexes(ds.id), idx -> queryResultIds.get(idx));
        }

        /**
         * For a trial with visits this counts the dataset's filtered rows: 2 in the example above,
         * and 0 for a dataset of that trial with no rows. Otherwise every measurement meta of the
         * dataset counts.
         */
        public int countRequired(Dataset ds) {
            if (hasVisits(ds)) {
                return Iterables.size(internalNumbers(ds));
                
            } else {
                return ds.getMeasurementMetas().size();
            }
        }
        
        /**
         * Lists positions 0 to n-1 over the dataset's rows, then keeps those whose visit id equals
         * the filter, comparing null-safely.
         */
        private Iterable<Integer> filteredIndexes(String datasetId) {
            List<String> queryResultIds = Lists.newArrayList(this.scVisitIds.get(datasetId));
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < queryResultIds.size(); i++) {
                indexes.add(i);
            }
            
            if (this.filterByScheduledVisitId != null) {
                return Iterables.filter(indexes, idx -> {
                    return Objects.equal(queryResultIds.get(idx), this.filterByScheduledVisitId);
                });
                
            } else {
                return indexes;
            }
        }
    }
}
