/*
 * Holds the preferences file name that DataStoreProvider resolves under the app's files directory.
 */
package datastore

abstract class DataStoreFiles {
    companion object {
        val fileName = "quicktrialscore.preferences_pb"
    }
}
