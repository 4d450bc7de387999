/*
 * Exposes the factory call as a top-level function, under a fixed JVM class name for Java callers.
 */
@file:JvmName("DataStoreFactoryKt")

package com.elberix.evrivel.quicktrialscore.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

fun createDataStore(dataStoreFactory: DataStoreFactory): DataStore<Preferences> {
    return dataStoreFactory.createDataStore()
}
