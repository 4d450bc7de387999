/*
 * Declares the contract for loading and observing trial data.
 */
package app.trials.data

import kotlinx.coroutines.flow.Flow
import trial.model.TrialWithSitesDataModel

interface DataSource {

    suspend fun load(syncEnabled: Boolean)

    fun getAll(): Flow<List<TrialWithSitesDataModel>>
}
