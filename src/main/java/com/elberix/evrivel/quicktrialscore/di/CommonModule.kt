package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.AuthPlugin
import com.elberix.evrivel.quicktrialscore.networking.utils.CompressionPlugin
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * A Koin [Module] that provides common dependencies.
 * This module contains definitions for services and components that are shared across different
 * parts of the application.
 */
val commonModule = module {
    // Each single below is a singleton, so parameters passed on the first lookup build the
    // instance kept for the module's lifetime; later parameters are not used.
    single(definition = DatabaseInformationProviderDefinition)
    single(definition = ObservationReferenceTableInformationProviderFactory)
    single(definition = DerivedTraitQueryPlaceholderProviderDefinition)
    single(definition = ObservationReferenceHandlerDefinition)
    single(definition = DerivedTraitFormulaParserDefinition)
    single(definition = DerivedTraitQueryGeneratorDefinition)
    single(definition = DerivedTraitParserDefinition)
    single(definition = DerivedTraitOperationStoreDefinition)
    // Several definitions share the "withParams" qualifier and are told apart by type. Callers
    // must ask with the same qualifier, because an unqualified get() does not find them.
    single(named("withParams"), definition = DerivedTraitManagerFactory)
    single(named("withParams"), definition = DerivedTraitViewModelDefinition)
    single(definition = CountryStoreDefinition)
    single(named("withParams"), definition = CountryViewModelDefinition)
    single(definition = GridIndexGeneratorDefinition)
    single(definition = TaskLoggingAnalyticServiceDefinition)
    single(named("withParams"), definition = TrialManagerDefinition)
    // A factory, so each injection gets its own counter and no count is shared.
    factory(named("withParams"), definition = TotalMeasurementsCounterFactory)
    single(named("withParams"), definition = TraitLimitHandlerFactory)
    single(definition = TrialFilterQueryProviderFactory)
    // One engine is shared by the single HttpClient below.
    single(definition = HttpClientEngineFactory)
    single(definition = HttpClientFactory)
    // A new uploader is built on every resolution, so no upload state carries over between
    // callers.
    factory(named("withParams"), definition = DatabaseUploaderFactory)
    factory(named("withParams"), definition = DatabasePathProviderFactory)
    factory(named("withParams"), definition = ScheduledDateProviderDefinition)
    single(definition = NotificationTokenHandlerDefinition)
    // Kept as a single because DataStore allows only one active instance per file.
    single(definition = DataStoreDefinition)
    single(definition = DataStoreManagerDefinition)
}

/**
 * Tolerant JSON: unknown keys are skipped, and nulls or unknown enum values for non-null fields
 * with defaults fall back to those defaults. Null properties are left out when encoding.
 */
val customJson = Json {
    coerceInputValues = true
    encodeDefaults = true
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * Creates and configures an instance of [HttpClient] for network communication.
 * This function sets up the HTTP client with various plugins for logging, content negotiation,
 * authentication, request timeout, data compression, and the default request configuration.
 *
 * @param engine The [HttpClientEngine] to be used for making HTTP requests (e.g., CIO, OkHttp).
 * @param tokenProvider A provider for the authentication token.
 * @param baseURL The base URL for all API requests made by this client.
 * @param languageCode The language code applied to the default request configuration.
 * @param tokenTimeout The timeout in milliseconds passed to the authentication plugin. Defaults to 3000ms.
 * @param requestTimeout The timeout in milliseconds passed to the timeout plugin. Defaults to 20000ms.
 * @return A configured [HttpClient] instance.
 */
fun getHttpClient(
    engine: HttpClientEngine,
    tokenProvider: TokenProvider,
    baseURL: String,
    languageCode: String,
    tokenTimeout: Long = 3000L,
    requestTimeout: Long = 20000L
): HttpClient = HttpClient(engine) {
    install(Logging, LoggingConfiguration)
    install(ContentNegotiation, ContentNegotiationConfiguration)
    // tokenTimeout (default 3000 ms) is kept apart from the overall request timeout (default 20000
    // ms).
    install(AuthPlugin, AuthPluginConfigBlock(tokenProvider, tokenTimeout))
    install(HttpTimeout, RequestTimeoutConfiguration(requestTimeout))
    install(CompressionPlugin, CompressionConfiguration)
    defaultRequest(DefaultRequestConfiguration(baseURL, languageCode))
    // With expectSuccess, a 3xx is not followed but thrown as a redirect exception.
    followRedirects = false
    expectSuccess = true
    HttpResponseValidator(HttpResponseValidatorConfiguration)
}
