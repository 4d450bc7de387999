package com.elberix.evrivel.quicktrialscore.composer

import com.belvania.fieldtrials.backend.db.SharedDatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

/**
 * Android actual for the expect declaration. It returns the shared store's names (the core's SQL runs on
 * shared-db.db; AndroidDatabaseInformationProvider has OrmLite's).
 */
fun getDatabaseInformationProvider(): DatabaseInformationProvider = SharedDatabaseInformationProvider()

/**
 * Each call builds a new OkHttp engine instance.
 */
fun getHttpClientEngine(): HttpClientEngine = OkHttp.create()
