/*
 * Builds a Preferences DataStore whose file lives in the app's private files directory, named by
 * DataStoreInfo.
 */
package com.elberix.evrivel.quicktrialscore.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toOkioPath

class DataStoreFactory(private val context: Context) {
    /**
     * Each call builds a new store instance, and produceFile is only run when that store first
     * needs its file.
     */
    fun createDataStore(): DataStore<Preferences> = PreferenceDataStoreFactory.createWithPath(
        produceFile = { context.filesDir.resolve(DataStoreInfo.dataStoreFileName).toOkioPath() }
    )
}
