/*
 * Deletes trial-limit rows whose brameTor_id is not among the BrameTor ids of the kept trials'
 * datasets. Dataset ids come from DatasetDao, and a BrameTor subquery selects the matching _id
 * values. The delete then uses that subquery as a NOT IN filter, so the whole match runs in one
 * SQL statement.
 */
package app.db.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo

internal class TrialLimitToDao(connectionSource: ConnectionSource, clazz: Class<TrialLimitTo>)
  : BaseDao<TrialLimitTo, String>(connectionSource, clazz), Pruner {

    override fun prune(trialIds: List<String>) {
        val datasetDao = daoFor<DatasetDao, Dataset>(Dataset::class.java)
        val innerQueryBuilder = daoFor<Dao<BrameTor, String>, BrameTor>(BrameTor::class.java).queryBuilder()
        val datasetIds = datasetDao.queryIdsByTrials(trialIds)
        innerQueryBuilder.selectColumns("_id").where().`in`("dataset_id", datasetIds)
        val builder = deleteBuilder()
        builder.where().notIn("brameTor_id", innerQueryBuilder)
        builder.delete()
    }
}
