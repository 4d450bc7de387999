/*
 * Holds the preference file name that DataStoreFactory resolves under filesDir.
 */
package com.elberix.evrivel.quicktrialscore.datastore

class DataStoreInfo {
    companion object {
        val dataStoreFileName = "quicktrialscore.preferences_pb"
    }
}
