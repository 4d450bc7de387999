/*
 * Loads measurement rows from a group store on the injected dispatcher, choosing one of two store
 * queries by a flag and casting the result to chart data models.
 */
package app.trial4

import app.chart.TrialMeasurementDataModel
import app.data2.MeasurementFetcher
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.StoreDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class MeasurementLoader(
    private val brameTorStore: GroupDao,
    private val visitStore: StoreDao,
    private val dispatcher: CoroutineDispatcher,
) : MeasurementFetcher {

    /**
     * text and number are accepted but not passed to the store; forId true selects
     * listGroupsForId.
     */
    override suspend fun fetchMeasurements(
        id: Int,
        forId: Boolean,
        text: String?,
        number: Int?
    ) = withContext(dispatcher) {
        (if (forId) brameTorStore.listGroupsForId(id)
        else brameTorStore.listGroupsById(id)) as List<TrialMeasurementDataModel>
    }

}
