/*
 * Data access for trials, with a cleanup of trials that are not listed and two counting queries
 * over a trial's plots and dataset dimensions.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.sql.SQLException;
import java.util.List;

public class TrialDao extends BaseDao<Trial, String> implements DeletableByTrialEntity {

    public TrialDao(ConnectionSource connectionSource, Class<Trial> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Deletes trials whose own id is not listed.
     */
    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        DeleteBuilder<Trial, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn("_id", trialIds);
        deleteBuilder.delete();
    }

    /**
     * Counts only non-deleted plots; the long returned by queryRawValue is narrowed to int.
     */
    public int countPlots(String trialId) throws SQLException {
        return (int) queryRawValue(
                "SELECT COUNT(*) FROM plot WHERE NOT deleted AND trial_id = ?",
                trialId);
    }
    
    /**
     * Counts the joins from the trial's datasets, through their dataset dimension metas, to
     * dimension metas with slug site. Any match means one of the trial's datasets has a site
     * dimension.
     */
    public boolean hasSites(String trialId) throws SQLException {
        long count = queryRawValue(
                "SELECT " +
                "    COUNT(*) " +
                "FROM " +
                "    dataset d " +
                "        JOIN " +
                "    datasetdimensionmeta ddm ON ddm.dataset_id = d._id " +
                "        JOIN " +
                "    dimensionmeta dm ON dm._id = ddm.dimensionMeta_id " +
                "WHERE " +
                "    d.trial_id = ? " +
                "    AND dm.slug = 'site'",
                trialId);
        
        return count > 0;
    }

}
