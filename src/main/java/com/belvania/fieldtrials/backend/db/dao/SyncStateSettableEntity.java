/*
 * Sync state changes that a DAO applies to all records of one trial.
 */
package com.belvania.fieldtrials.backend.db.dao;

import java.sql.SQLException;

public interface SyncStateSettableEntity {

    void markRecordsToSync(String trialId) throws SQLException;

    void markRecordsSynced(String trialId) throws SQLException;
}
