/*
 * Keeps a single trial filter as JSON under one preferences key. get, set and update block the
 * calling thread through runBlocking, while observe streams decoded values.
 */
package app.plot.filter

import androidx.datastore.preferences.core.stringPreferencesKey
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import store.FilterStore

class TrialFilterRepository(private val dataStoreManager: DataStoreManager): FilterStore<TrialFilterModel> {

    private val trialFilterKey = stringPreferencesKey("trial-filter")

    /**
     * Takes only the first value of observe, so it returns the current stored filter or the empty
     * default.
     */
    override fun get(): TrialFilterModel = runBlocking { observe().first() }

    /**
     * Encodes the whole model and overwrites the stored entry.
     */
    override fun set(value: TrialFilterModel) = runBlocking {
        dataStoreManager.putValue(trialFilterKey, Json.encodeToString(TrialFilterModel.serializer(), value))
    }

    /**
     * Reads the current value, applies the transform, then writes the result back.
     */
    override fun update(transform: (TrialFilterModel) -> TrialFilterModel) = set(transform(get()))

    /**
     * A missing entry, or one that no longer decodes, reads as the empty filter.
     */
    override fun observe(): Flow<TrialFilterModel> = dataStoreManager.getValue(trialFilterKey).map {
        if (it == null) return@map TrialFilterModel()
        try {
            Json.decodeFromString(TrialFilterModel.serializer(), it)
        } catch (e: Exception) {
            TrialFilterModel()
        }
    }
}
