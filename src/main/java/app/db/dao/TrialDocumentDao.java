/*
 * Prunes trial documents, deleting each one whose trial_id is not in the kept list.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;

import java.sql.SQLException;
import java.util.List;

public class TrialDocumentDao extends BaseDao<TrialDocument, String> implements Pruner {
    public TrialDocumentDao(ConnectionSource connectionSource, Class<TrialDocument> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        DeleteBuilder<TrialDocument, String> builder = deleteBuilder();
        // Only the trial_id link is checked; documents of kept trials are left alone.
        builder.where().notIn("trial_id", trialIds);
        builder.delete();
    }
}
