/*
 * Data access for trial documents, with a cleanup by trial.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;

import java.sql.SQLException;
import java.util.List;

public class TrialDocumentDao extends BaseDao<TrialDocument, String> implements DeletableByTrialEntity {

    public TrialDocumentDao(ConnectionSource connectionSource, Class<TrialDocument> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Deletes documents whose trial_id is not among trialIds and keeps the documents of the listed
     * trials.
     */
    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        DeleteBuilder<TrialDocument, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn("trial_id", trialIds);
        deleteBuilder.delete();
    }
}
