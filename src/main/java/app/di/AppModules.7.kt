package app.di

import app.auth.AsyncAction
import app.auth.AuthPluginHolder
import auth.getPlugin

import coordinator.DataCoordinator

import database.AppDatabase

import export.DefaultExportSource
import export.DefaultExporter
import export.ExportSource
import export.Exporter

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import app.models.AppConfig

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.qualifier
import org.koin.core.scope.Scope

import persistence.SqlCountRepository
import persistence.SqlExperimentRepository
import persistence.SqlImpressionRepository
import persistence.SqlListenerRepository
import persistence.SqlScheduleRepository
import persistence.SqlSettingsRepository
import persistence.SqlStoreRepository

import schedule.ScheduleLoader

import storage.CountRepository
import storage.ExperimentRepository
import storage.ImpressionRepository
import storage.ListenerRepository
import storage.ScheduleRepository
import storage.SettingsRepository
import storage.StoreRepository

import sync.DefaultSyncManager
import sync.DefaultSyncScheduler
import sync.SyncManager
import sync.SyncScheduler

import app.functional.DatabasePathProvider
import app.functional.DatabaseUploadConfirmer
import app.functional.DatabaseUploadWorkflow
import app.functional.DatabaseUploader
import upload.DefaultUploadTask
import upload.UploadTask

import io.ktor.http.HttpHeaders
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpResponseValidator

private fun Scope.createDatabasePathProvider(params: ParametersHolder): DatabasePathProvider {
    return DatabasePathProvider(get(), get(), get())
}

private fun Scope.createSettingsRepository(params: ParametersHolder): SettingsRepository {
    val database: AppDatabase = get()
    return SqlSettingsRepository(database.settingsQueries)
}

private fun Scope.createImpressionRepository(params: ParametersHolder): ImpressionRepository {
    val database: AppDatabase = get()
    return SqlImpressionRepository(database.impressionQueries, database.impressionEventQueries)
}

// Upload task built from values passed in as definition parameters
private fun Scope.createUploadTaskFromParameters(params: ParametersHolder): UploadTask {
    // The first three constructor arguments are taken from the definition parameters in positional
    // order, so callers must pass them in the order DefaultUploadTask expects; the fourth comes
    // from the scope.
    return DefaultUploadTask(params.get(), params.get(), params.get(), get())
}

/**
 * The last dependency is the one registered under the "io" qualifier, not the default binding of
 * that type.
 */
private fun Scope.createSyncManager(params: ParametersHolder): SyncManager {
    return DefaultSyncManager(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(qualifier = qualifier("io"))
    )
}

private fun Scope.createScheduleRepository(params: ParametersHolder): ScheduleRepository {
    val database: AppDatabase = get()
    return SqlScheduleRepository(database.scheduleQueries, database.scheduleEntryQueries)
}

/**
 * The engine is supplied by the caller, so this function never chooses one itself.
 */
fun createHttpClient(
    engine: HttpClientEngine,
    tokenProvider: AsyncAction,
    config: AppConfig
): HttpClient {
    return HttpClient(engine) {
        configureHttpClient(config, tokenProvider, this)
    }
}

/**
 * Unlike the parameter-based variant, every argument here is resolved from the scope.
 */
private fun Scope.createUploadTask(params: ParametersHolder): UploadTask {
    return DefaultUploadTask(get(), get(), get(), get())
}

private fun Scope.createSyncScheduler(params: ParametersHolder): SyncScheduler {
    return DefaultSyncScheduler(get(), get(), get(), get(), get(qualifier = qualifier("io")))
}

private fun Scope.createExperimentRepository(params: ParametersHolder): ExperimentRepository {
    val database: AppDatabase = get()
    return SqlExperimentRepository(database.experimentQueries)
}

private fun configureHttpClient(
    config: AppConfig,
    tokenProvider: AsyncAction,
    httpClient: HttpClientConfig<*>
) {
    // The Logging plugin is only installed for debug configs; release clients log nothing.
    if (config.isDebug) {
        httpClient.install(Logging) {
            configureLogging(this)
        }
    }

    httpClient.install(ContentNegotiation) {
        configureContentNegotiation(this)
    }

    httpClient.install(AuthPluginHolder.getAuthPlugin()) {
        installDefaults(tokenProvider, config, this)
    }

    httpClient.install(HttpTimeout) {
        configureRequestPlugin(config, this)
    }

    httpClient.install(getPlugin()) {
        configurePlugin(this)
    }

    httpClient.defaultRequest {
        configureDefaultRequest(config, this)
    }

    httpClient.followRedirects = false
    httpClient.expectSuccess = true

    httpClient.HttpResponseValidator {
        configureCallHandling(this)
    }
}

private fun Scope.createDatabaseUploadConfirmer(params: ParametersHolder): DatabaseUploadConfirmer {
    // Only the second argument comes from the definition parameters; resolving this without that
    // parameter fails.
    return DatabaseUploadConfirmer(get(), params.get(), get())
}

/**
 * The database is resolved once and passed in directly, the same scoped instance the Sql
 * repositories read their queries from.
 */
private fun Scope.createDataCoordinator(params: ParametersHolder): DataCoordinator {
    val database: AppDatabase = get()
    return DataCoordinator(
        get(),
        get(),
        get(),
        get(),
        get(),
        database,
        get(),
        get(qualifier = qualifier("io"))
    )
}

private fun Scope.createListenerRepository(params: ParametersHolder): ListenerRepository {
    val database: AppDatabase = get()
    return SqlListenerRepository(database.listenerQueries)
}

/**
 * LogLevel.ALL logs headers and bodies, which is why sensitive header values are masked here.
 */
private fun configureLogging(config: LoggingConfig) {
    config.level = LogLevel.ALL
    // Masks the values of sensitive headers in the log output
    config.sanitizeHeader { header -> isSensitiveHeader(header) }
    // Log lines go to standard output through println.
    config.logger = object : Logger {
        override fun log(message: String) {
            println(message)
        }
    }
}

private fun Scope.createDatabaseUploadWorkflow(params: ParametersHolder): DatabaseUploadWorkflow {
    return DatabaseUploader(get(), get(), get(), get())
}

private fun Scope.createExportSource(params: ParametersHolder): ExportSource {
    return DefaultExportSource(get(), get())
}

private fun Scope.createCountRepository(params: ParametersHolder): CountRepository {
    val database: AppDatabase = get()
    return SqlCountRepository(database.countQueries)
}

/**
 * This is an exact, case-sensitive match against a single header name.
 */
private fun isSensitiveHeader(header: String): Boolean {
    return header == HttpHeaders.Authorization
}

private fun Scope.createScheduleLoader(params: ParametersHolder): ScheduleLoader {
    return ScheduleLoader(get(), get(), get())
}

private fun Scope.createExporter(params: ParametersHolder): Exporter {
    return DefaultExporter(get(), get(), get(qualifier = qualifier("io")))
}

private fun Scope.createStoreRepository(params: ParametersHolder): StoreRepository {
    val database: AppDatabase = get()
    return SqlStoreRepository(database.storeQueries)
}

private fun configureContentNegotiation(config: ContentNegotiationConfig) {
    config.json(getAppJson())
}
