/*
 * Prunes trials, deleting each Trial whose id is missing from the kept list.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.sql.SQLException;
import java.util.List;

public class TrialDao extends BaseDao<Trial, String> implements Pruner {
    public TrialDao(ConnectionSource connectionSource, Class<Trial> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        DeleteBuilder<Trial, String> builder = deleteBuilder();
        // Compares the primary key _id directly, unlike the other pruners that use trial_id.
        builder.where().notIn("_id", trialIds);
        builder.delete();
    }
}
