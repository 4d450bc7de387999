/*
 * Creates a Preferences DataStore backed by DataStoreFiles.fileName in the app's files directory.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path
import okio.Path.Companion.toOkioPath

class DataStoreProvider(private val context: Context) {
    private fun createDataStorePath(): Path {
        return context.filesDir.resolve(DataStoreFiles.fileName).toOkioPath()
    }

    /**
     * Each call creates a new DataStore. DataStore allows only one active instance per file in a
     * process, so this should be called once and the result shared.
     */
    fun getDataStore(): DataStore<Preferences> {
        return PreferenceDataStoreFactory.createWithPath(
            produceFile = { createDataStorePath() },
        )
    }
}
