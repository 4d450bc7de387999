/*
 * Declares one suspending call that returns trials, crops, sites, partners, customers and visits
 * together.
 */
package app.plot.filter

import app.trial4.IdValuePair

interface TrialDataSource {

    /**
     * All six lists arrive in a single result.
     */
    suspend fun loadAll(): LoadAllResult


    data class LoadAllResult(
        val trials: List<IdValuePair>,
        val crops: List<IdValuePair>,
        val sites: List<IdValuePair>,
        val partners: List<IdValuePair>,
        val customers: List<IdValuePair>,
        val visits: List<IdValuePair>
    )
}
