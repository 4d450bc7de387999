/*
 * Implements DataStoreManager over one injected Preferences DataStore, turning every write or
 * delete into a single atomic edit.
 */
package com.elberix.evrivel.quicktrialscore.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultDataStoreManager(private val dataStore: DataStore<Preferences>) : DataStoreManager {
    override suspend fun <T : Any> putValue(key: Preferences.Key<T>, value: T) {
        dataStore.edit {
            it[key] = value
        }
    }

    override fun <T : Any> getValue(key: Preferences.Key<T>): Flow<T?> {
        // Emits null while the key is absent and emits again after every store update, including
        // updates to unrelated keys.
        return dataStore.data.map { preferences -> preferences[key] }
    }

    override suspend fun <T> deleteValue(key: Preferences.Key<T>) {
        dataStore.edit {
            // Later reads of this key see null until a new value is put.
            it.remove(key)
        }
    }
}
