/*
 * Reads and writes single preference entries of one DataStore by key.
 */
package datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStoreRepository(private val dataStore: DataStore<Preferences>) : PreferenceDataStore {
    override fun observe(key: Preferences.Key<Any>): Flow<Any?> {
        // Emits null while the key is absent. It re-emits whenever any key in the store changes,
        // even if this key's value did not change.
        return dataStore.data.map { prefs -> prefs[key] }
    }

    override suspend fun writeValue(key: Preferences.Key<Any>, value: Any) {
        // edit suspends until the change is written and applies it atomically.
        dataStore.edit { transform ->
            transform[key] = value
        }
    }
}
