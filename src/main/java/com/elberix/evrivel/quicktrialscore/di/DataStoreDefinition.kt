package com.elberix.evrivel.quicktrialscore.di

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreFactory
import org.koin.core.definition.Definition

/**
 * Provides dependencies for the [DataStore] class.
 */
internal val DataStoreDefinition: Definition<DataStore<Preferences>> = {
    get<DataStoreFactory>().createDataStore()
}
