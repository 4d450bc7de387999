package com.elberix.evrivel.quicktrialscore.composer

import com.elberix.evrivel.quicktrialscore.utils.AndroidDatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

/**
 * Android actual for the expect declaration. It returns the Android database information provider.
 */
fun getDatabaseInformationProvider(): DatabaseInformationProvider = AndroidDatabaseInformationProvider()

/**
 * Each call builds a new OkHttp engine instance.
 */
fun getHttpClientEngine(): HttpClientEngine = OkHttp.create()
