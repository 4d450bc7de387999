package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.datastore.DataStoreManager
import com.elberix.evrivel.quicktrialscore.datastore.DefaultDataStoreManager
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [DataStoreManager] class.
 */
internal val DataStoreManagerDefinition: Definition<DataStoreManager> = {
    DefaultDataStoreManager(dataStore = get())
}
