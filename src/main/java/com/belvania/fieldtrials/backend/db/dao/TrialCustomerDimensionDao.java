/*
 * Data access for trial customer dimensions, with a cleanup by trial.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension;

import java.sql.SQLException;
import java.util.List;

public class TrialCustomerDimensionDao extends BaseDao<TrialCustomerDimension, String> implements DeletableByTrialEntity {
    public TrialCustomerDimensionDao(ConnectionSource connectionSource, Class<TrialCustomerDimension> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Deletes every trial customer dimension whose trial_id is not in trialIds and keeps the rows
     * of the listed trials.
     */
    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        DeleteBuilder<TrialCustomerDimension, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn("trial_id", trialIds);
        deleteBuilder.delete();
    }
}
