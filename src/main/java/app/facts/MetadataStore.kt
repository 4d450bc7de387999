/*
 * Inserts and deletes trial–customer pairs through TrialCustomerQueries, one insert per pair in
 * list order.
 */
package app.facts

import app.inappmessaging.storage.TrialCustomerDao
import app.models.TrialCustomerModel
import app.trial3.TrialCustomerQueries

class MetadataStore(private val queries: TrialCustomerQueries) : TrialCustomerDao {

    override fun replaceAll(values: List<TrialCustomerModel>) {
        values.forEach { relation ->
            queries.insert(relation.trialId, relation.customerId)
        }
    }

    override fun clear() {
        queries.deleteAll()
    }

    /**
     * Passes all the given trial ids in one call, without chunking.
     */
    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteInTrials(trialIds)
    }
}
