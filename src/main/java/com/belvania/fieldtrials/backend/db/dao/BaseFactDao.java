package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AbstractFact;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.FactLog;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.RecordLogs;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.StringUtils;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Fact DAO with the sync state cycle: markRecordsToSync moves rows to preparing_for_sync,
 * fetchForTrial reads them, and markRecordsSynced moves them to synced.
 */
public class BaseFactDao<T extends AbstractFact> extends BaseDao<T, UUID> implements SyncStateSettableEntity {

    private static final String TAG = "BaseFactDao";

    private static final String BIDIR_REFERENCE_DIM_PREFIX = "ref:";

    public BaseFactDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Prepare all available records for this trial, so that they can
     * be synced. Rewrites dirty flag to indicate fact record status
     * during current sync job.
     *
     * @param trialId and ID of a QuickTrial for which facts need to be prepared
     */
    @Override
    public void markRecordsToSync(String trialId) throws SQLException {
        // Limits the update to datasets of this trial through a sub-select on dataset ids.
        final DatasetDao datasetDao = getDao(Dataset.class);

        final QueryBuilder<Dataset, ?> datasetQueryForTrial = datasetDao.queryBuilder();
        datasetQueryForTrial.selectColumns("_id")
                .where()
                .eq("trial_id", trialId);

        UpdateBuilder<T, UUID> qb = this.updateBuilder();

        qb.updateColumnValue("state", "preparing_for_sync")
                .where()
                // Just skip everything that has been successfully synced
                .ne("state", "synced")
                .and()
                // Only sync records from the target trial
                .in("dataset_id", datasetQueryForTrial);

        // Mark these records as prepared for sync (we may check the flag to simplify querying)
        qb.update();
    }

    /**
     * Look through prepared fact records and reset their state, marking
     * them as synced.
     *
     * @param trialId and ID of a QuickTrial for which facts need to be marked
     */
    @Override public void markRecordsSynced(String trialId) throws SQLException {
        final DatasetDao datasetDao = getDao(Dataset.class);

        final QueryBuilder<Dataset, ?> datasetQueryForTrial = datasetDao.queryBuilder();
        datasetQueryForTrial.selectColumns("_id")
                .where()
                .eq("trial_id", trialId);

        UpdateBuilder<T, UUID> qb = this.updateBuilder();

        // Only rows still in preparing_for_sync are touched. Rows changed to another state after
        // markRecordsToSync keep that state and are picked up by the next sync.
        qb.updateColumnValue("state", "synced")
                .updateColumnValue("updatedAttributes", null)
                .where()
                // Was it already marked for syncing?
                .eq("state", "preparing_for_sync")
                .and()
                // Only sync records from the target trial
                .in("dataset_id", datasetQueryForTrial);

        // Mark these records as synced and clear their updated attributes
        qb.update();
    }

    /**
     * Get all records in preparing for sync mode (that have already
     * undergone #markRecordsToSync and are ready for syncing) from a
     * given QuickTrial
     *
     * @param trialId an ID of a QuickTrial for which records should be fetched
     * @return all the facts that are ready for syncing
     */
    public List<T> fetchForTrial(String trialId) throws SQLException {
        Where<T, UUID> cond = whereTrial(trialId).and()
                .eq("state", "preparing_for_sync");

        return cond.query();
    }

    /**
     * Starts a query for facts whose dataset belongs to trialId. Callers may chain further
     * conditions with and().
     */
    protected Where<T, UUID> whereTrial(String trialId) throws SQLException {
        DatasetDao datasetDao = getDao(Dataset.class);

        QueryBuilder<Dataset, ?> datasetIds = datasetDao.queryBuilder();
        datasetIds.selectColumns("_id").where().eq("trial_id", trialId);
        return queryBuilder().where().in("dataset_id", datasetIds);
    }

    /**
     * Check if T was ever created by checking it's id
     *
     * @param fact a QuickTrial fact to check for existence
     * @return if fact was ever created, then it already has been saved
     */
    public boolean exists(T fact) throws SQLException {
        // A fact with an id is not proof that it was saved. Draft ids can be set by createDraft,
        // so the table is checked as well.
        return (fact.id != null && this.idExists(fact.id));
    }

    /**
     * A fact never stored is simply left alone. A stored one is marked deleted and saved, not
     * removed, so the deletion can be synced.
     */
    public void deleteDraft(T fact) throws SQLException {
        if(!exists(fact)) {
            return;
        }

        fact.setDeleted();
        save(fact, null, null);
    }

    /**
     * Get a template implementation of a fact. The returned fact
     * is not saved to database.
     *
     * @param type a class type for AbstractFact that should be created
     * @param dataset a QuickTrial dataset to store the fact in
     * @param user a User entity responsible for creating fact
     * @param requiredDimValues a map of dimensions to values for required dimensions for given dataset
     * @param plot fact may be attached to a plot with all plot's dimensions
     *
     * @return the new, unsaved fact
     */
    public T createDraft(Class<T> type, Dataset dataset, User user, Map<DatasetDimensionMeta, String> requiredDimValues, Plot plot) {
        // Uses the public no-argument constructor. Any failure to instantiate is rethrown
        // unchecked.
        AbstractFact newInstance;
        try {
            //noinspection DataFlowIssue
            newInstance = type.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        newInstance.init(dataset, user);

        List<String> dimValuesForId = new ArrayList<>();

        // Plot dimension values are applied first. A required value given for the same dimension
        // then replaces them.
        if(plot != null) {
            // Apply all plot dimensions to this fact
            for(DatasetDimensionMeta ddm : dataset.getPlotDatasetDimensionMetas()) {
                Object dimension = plot.getDimension(ddm.master);
                newInstance.setDimension(ddm, dimension);
                // The values are collected in the same order they are applied, and feed the id
                // below.
                dimValuesForId.add(dimension.toString());
            }

            newInstance.referenceDimId = plot.referenceDimId;
        }

        // Set all required dimensions (values from map, ignoring existing dimension values, if any)
        for(DatasetDimensionMeta ddm : requiredDimValues.keySet()) {
            String dimension = requiredDimValues.get(ddm);
            newInstance.setDimension(ddm, dimension);
            dimValuesForId.add(dimension);
        }
        
        // Regenerate fact's ID if the trial syncs both ways or the dataset does not allow adding facts
        if(dataset.trial.enableBidirSync || !dataset.canAddFact) {
            //noinspection DataFlowIssue
            newInstance.id = bidirId(dataset, dimValuesForId, plot == null ? null : plot.referenceDimId, null);
        }

        return (T) newInstance;
    }

    /**
     * Builds the id from the dataset id, the dimension values, an optional visit id and an
     * optional reference id. For example, dataset "d1" with values "A" and "B" and reference "r7"
     * gives the entries d1, A, B, ref:r7.
     */
    public UUID bidirId(Dataset dataset, Collection<String> dimValuesForId, String referenceId, String visitId) {
        List<String> idEntries = new ArrayList<>();
        idEntries.add(dataset.getId());
        idEntries.addAll(dimValuesForId);
        if(visitId != null) {
            idEntries.add(visitId);
        }
        if(referenceId != null) {
            // The prefix keeps a reference id from being treated as the same entry as an equal
            // dimension value.
            idEntries.add(BIDIR_REFERENCE_DIM_PREFIX + referenceId);
        }
        return StringUtils.uuidFromSortedComponents(idEntries);
    }

    /**
     * Update timestamp, write geolocation, and write changes to the
     * record. Not all 'fact' updates use this method, however.
     *
     * @param point the location to store on the fact, if any
     * @return this fact to make it chainable
     */
    public T save(T fact, GeoJSONPoint point, ChangeReasonLog changeReason) throws SQLException {
        // overwrite the timestamp
        fact.timestamp = new Date();

        // overwrite location if one is provided
        if (point != null) {
            fact.setLocation(point);
        }

        fact.clean();
        fact.markNeedsSync();

        LogUtils.i(TAG, "saving fact record: " + objectToString(fact));
        this.createOrUpdate(fact);

        String factLogId = RecordLogs.logFact(fact.id);

        if (changeReason != null) {
            // add the log entry link to the change reason log entity
            FactLog factLog = new FactLog();
            // factLogId is parsed as a UUID, so RecordLogs.logFact must return a UUID string.
            factLog.id = UUID.fromString(factLogId);
            changeReason.factLog = factLog;
            // save the changed reason log
            getDao(ChangeReasonLog.class).createOrUpdate(changeReason);
        }

        AbstractModelWithDimensions.markOptionalFact(fact.dataset.id, fact.id);
        // Cleared only after every write above has succeeded. If any write throws, needsSave keeps
        // its earlier value.
        fact.needsSave = false;
        return fact;
    }

    /**
     * When refDimId has no string value, raw "1" matches every row. Otherwise a row matches if the
     * dimension equals the value, is null, or holds the "__no_value_set__" marker.
     */
    public Where<T, UUID> whereClauseFilterDimension(Where<T, UUID> where, DatasetDimensionMeta ddm, IdOrDate refDimId) throws SQLException {
        String queryValueForWildcard = refDimId.getString();
        if(queryValueForWildcard == null) {
            return where.raw("1");
        } else {
            return where.or(
                    where.eq(AbstractFact.getDimensionAttr(ddm), queryValueForWildcard),
                    where.isNull(AbstractFact.getDimensionAttr(ddm)),
                    where.eq(AbstractFact.getDimensionAttr(ddm), "__no_value_set__")
            );
        }
    }
}
