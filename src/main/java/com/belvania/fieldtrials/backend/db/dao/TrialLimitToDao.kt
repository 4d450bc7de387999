/*
 * Deletes every trial limit-to row whose BrameTor does not lie in a dataset of one of the given
 * trials, keeping only rows tied to those trials.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo
import java.sql.SQLException

class TrialLimitToDao(connectionSource: ConnectionSource, clazz: Class<TrialLimitTo>) :
    BaseDao<TrialLimitTo?, String?>(connectionSource, clazz), DeletableByTrialEntity {

    @Throws(SQLException::class)
    override fun deletePreservingTrials(trialIds: List<String>) {
        val datasetDao = getDao(
            Dataset::class.java
        ) as DatasetDao

        val brameTorSubquery = getDao(
            BrameTor::class.java
        )
            .queryBuilder()

        // The subquery yields the ids of BrameTor rows in the datasets that
        // DatasetDao.getIdByTrials returns for trialIds.
        brameTorSubquery
            .selectColumns("_id")
            .where().`in`("dataset_id", datasetDao.getIdByTrials(trialIds))


        val deleteBuilder = deleteBuilder()
        // Rows whose brameTor_id is not in that subquery are removed in a single statement when
        // delete() runs.
        val where = deleteBuilder.where()

        where.notIn(
            "brameTor_id",
            brameTorSubquery
        )

        deleteBuilder.delete()

    }
}
