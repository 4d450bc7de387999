package app.plot.filter

import androidx.datastore.preferences.core.stringPreferencesKey
import datastore.DataStoreManager

class TrialFilterRepository(private val dataStoreManager: DataStoreManager): TrialFilterStore {

    /**
     * Unlike the overview key, this key carries no experiment id.
     */
    private val trialFilterKey = stringPreferencesKey("trial-filter")

}
