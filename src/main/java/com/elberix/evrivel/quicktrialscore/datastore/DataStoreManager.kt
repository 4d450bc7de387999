/*
 * Declares typed access to preference keys, where writes and deletes suspend and reads return a
 * Flow of the key's value.
 */
package com.elberix.evrivel.quicktrialscore.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

interface DataStoreManager {
    suspend fun <T : Any> putValue(key: Preferences.Key<T>, value: T)
    fun <T : Any> getValue(key: Preferences.Key<T>): Flow<T?>
    suspend fun <T> deleteValue(key: Preferences.Key<T>)
}
