/*
 * Contract for two-step sync marking of a trial's rows.
 */
package app.db.dao;

import java.sql.SQLException;

public interface SyncableDao {
    void markSynced(final String trialId) throws SQLException;

    void markPendingSync(final String trialId) throws SQLException;
}
