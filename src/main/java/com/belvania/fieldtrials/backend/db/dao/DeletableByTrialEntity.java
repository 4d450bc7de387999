/*
 * Contract for deleting rows that are not linked to the kept trials.
 */
package com.belvania.fieldtrials.backend.db.dao;

import java.sql.SQLException;
import java.util.List;

public interface DeletableByTrialEntity {
    void deletePreservingTrials(List<String> trialIds) throws SQLException;
}
