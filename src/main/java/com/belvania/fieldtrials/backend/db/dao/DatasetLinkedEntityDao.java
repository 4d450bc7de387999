/*
 * Deletes entities linked to datasets by a dataset_id column. The delete keeps only rows whose
 * dataset belongs to one of the given trials.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;

import java.sql.SQLException;
import java.util.List;

public class DatasetLinkedEntityDao<T> extends BaseDao<T, String> implements DeletableByTrialEntity {
    public DatasetLinkedEntityDao(ConnectionSource connection, Class<T> dataSetClass) throws SQLException {
        super(connection, dataSetClass);
    }

    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        DatasetDao datasetDao = (DatasetDao) getDao(Dataset.class);
        DeleteBuilder<T, String> deleteBuilder = deleteBuilder();
        // The dataset id subquery comes from DatasetDao, so the delete runs as a single statement.
        deleteBuilder.where().notIn("dataset_id", datasetDao.getIdByTrials(trialIds));
        deleteBuilder.delete();
    }
}
