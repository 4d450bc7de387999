package com.elberix.evrivel.quicktrialscore.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.dataProvider.ScheduledDateProvider
import com.elberix.evrivel.quicktrialscore.dataProvider.TrialFilterQueryProvider
import com.elberix.evrivel.quicktrialscore.database.CountryStore
import com.elberix.evrivel.quicktrialscore.database.DerivedTraitOperationStore
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreManager
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitFormulaParser
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitParser
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitQueryGenerator
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitQueryPlaceholderProvider
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.ObservationReferenceHandler
import com.elberix.evrivel.quicktrialscore.derivedTraits.ObservationReferenceTableInformationProvider
import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import com.elberix.evrivel.quicktrialscore.sync.database.DatabasePathProvider
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler
import com.elberix.evrivel.quicktrialscore.trial.TrialManager
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.module

val commonModule = module {
    single { DatabaseInformationProvider() }
    single { ObservationReferenceTableInformationProvider() }
    single { DerivedTraitQueryPlaceholderProvider(get()) }
    single { ObservationReferenceHandler() }
    single { DerivedTraitFormulaParser() }
    single { DerivedTraitQueryGenerator(get(), get(), get(), get()) }
    single { DerivedTraitParser() }
    single { DerivedTraitOperationStore() }
    // Several definitions share the "withParams" qualifier and are told apart by type. Callers
    // must ask with the same qualifier, because an unqualified get() does not find them.
    single(named("withParams")) {
        DerivedTraitManager(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    single(named("withParams")) {
        DerivedTraitViewModel(
            get(),
            get(),
            get(named("withParams"))
        )
    }
    single { CountryStore() }
    single(named("withParams")) { CountryViewModel(get(), get()) }
    single { GridIndexGenerator() }
    single { TaskLoggingAnalyticService() }
    single(named("withParams")) {
        TrialManager(
            get(),
            get(),
            get(),
            get(),
            get(named("withParams")),
            get()
        )
    }
    // A factory, so each injection gets its own counter and no count is shared.
    factory(named("withParams")) { TotalMeasurementsCounter() }
    single(named("withParams")) { TraitLimitHandler(get(), get()) }
    single { TrialFilterQueryProvider(get(), get()) }
    // One CIO engine is shared by the single HttpClient below.
    single<HttpClientEngine> { CIO.create() }
    single {
        HttpClient(get()) {
            install(Logging) {
                logger = Logger.SIMPLE
                // INFO logs only request and response lines, without headers or bodies.
                level = LogLevel.INFO
            }
            install(ContentNegotiation) {
                json(Json {
                    prettyPrint = true
                    isLenient = true
                    // Extra fields in server responses are ignored instead of failing decoding.
                    ignoreUnknownKeys = true
                    // Properties still at their default value are sent anyway, so the server sees
                    // every field.
                    encodeDefaults = true
                })
            }
            defaultRequest {
                // Every request is marked as JSON unless the caller overrides it.
                contentType(ContentType.Application.Json)
            }
        }
    }
    single(named("withParams")) { API.defaultAPI(get(), get()) }
    // A new uploader is built on every resolution, so no upload state carries over between
    // callers.
    factory(named("withParams")) {
        DatabaseUploader(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named("withParams")),
            get(),
            get(),
            get(),
        )
    }
    factory(named("withParams")) { DatabasePathProvider(get(), get(), get()) }
    factory(named("withParams")) {
        ScheduledDateProvider(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    single { NotificationTokenHandler(get(), get()) }
    // Kept as a single because DataStore allows only one active instance per file.
    // SharedPreferences named "datastore" are copied in on first access, so renaming either name
    // stops existing values from carrying over. Context must already be registered with Koin.
    single<DataStore<Preferences>> {
        val context = get<Context>()
        PreferenceDataStoreFactory.create(
            migrations = listOf(
                SharedPreferencesMigration(context, "datastore")
            )
        ) {
            context.preferencesDataStoreFile("datastore")
        }
    }
    single { DataStoreManager(get()) }
}
