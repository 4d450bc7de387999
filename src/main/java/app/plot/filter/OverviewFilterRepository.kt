/*
 * Reads and writes one overview filter per experiment as JSON text in the preferences data store.
 * Reads yield a flow that emits on every store change, while writes are one-shot suspending calls.
 */
package app.plot.filter

import androidx.datastore.preferences.core.stringPreferencesKey
import app.di.getAppJson
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class OverviewFilterRepository(private val dataStore: DataStoreManager) : TaskDispatcher {

    /**
     * Each experiment has its own entry, so experiment 12 uses the key overview-filter-12.
     */
    private fun overviewFilterKey(experimentId: Int) =
        stringPreferencesKey("overview-filter-$experimentId")

    override fun getHandler(experimentId: Int): Flow<OverviewFilterModel> {
        // Used for a missing entry and for one that fails to decode: walking order, nothing
        // selected and no unit system.
        val defaultValue = OverviewFilterModel(
            null,
            null,
            plotOrder = PlotOrder.WALKING_ORDER,
            orderedHeaderIds = emptyList(),
            visibleHeaderIds = emptyList(),
            selectedScheduledVisitIds = emptyList(),
            selectedBrameTorIds = emptyList(),
            selectedDimensionIdsPerDimensionMetaId = emptyMap(),
            selectedOptionalDimensionIdsPerDimensionMetaId = emptyMap(),
            selectedUnitSystemId = null,
            selectedUnitIdPerBrameTor = emptyMap(),
            selectedChoicesPerBrameTor = emptyMap(),
            selectedPlotRows = emptyList(),
            selectedPlotRowRanges = emptyList(),
            selectedPlotColumns = emptyList(),
            selectedPlotColumnRanges = emptyList(),
        )
        val key = overviewFilterKey(experimentId)
        // The map runs on every emission, so each stored change is decoded anew into a model.
        return dataStore.getValue(key).map<String?, OverviewFilterModel> {
            if (it != null) {
                // A stored filter that can no longer be decoded falls back to the default
                try {
                    getAppJson().decodeFromString(OverviewFilterModel.serializer(), it)
                } catch (e: Exception) {
                    defaultValue
                }
            } else {
                defaultValue
            }
        }
    }

    /**
     * Replaces the whole stored filter, so callers pass the full model rather than a partial
     * change.
     */
    override suspend fun dispatch(experimentId: Int, value: OverviewFilterModel) {
        // Encoding uses the default Json instance, while decoding uses the one from getAppJson.
        val serializedNewFilter = Json.encodeToString(OverviewFilterModel.serializer(), value)
        val key = overviewFilterKey(experimentId)
        dataStore.putValue(key, serializedNewFilter)
    }

}
