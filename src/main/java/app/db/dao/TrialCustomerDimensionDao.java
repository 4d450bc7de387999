/*
 * Prunes customer dimension rows, keeping only those whose trial_id is in the kept list.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension;

import java.sql.SQLException;
import java.util.List;

public class TrialCustomerDimensionDao extends BaseDao<TrialCustomerDimension, String> implements Pruner {
    public TrialCustomerDimensionDao(ConnectionSource connectionSource, Class<TrialCustomerDimension> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        DeleteBuilder<TrialCustomerDimension, String> builder = deleteBuilder();
        // Rows with a NULL trial_id never match NOT IN and are kept.
        builder.where().notIn("trial_id", trialIds);
        builder.delete();
    }
}
