/*
 * Builds a Ktor HttpClient for Koin from an engine taken from the scope, a TokenProvider and four
 * positional values from the caller's parameters. Those values are read by index, so parametersOf
 * must put Strings at indices 1 and 2 and Longs at 3 and 4.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object HttpClientFactory : (Scope, ParametersHolder) -> HttpClient {

    override fun invoke(scope: Scope, parameters: ParametersHolder): HttpClient {
        // The engine is not a parameter; it comes from the scope's HttpClientEngine definition,
        // such as the one HttpClientEngineFactory supplies.
        val engine = scope.get<HttpClientEngine>()
        // Found by type, not index; index 0 is the only slot not read by position below.
        val tokenProvider = parameters.getOrNull<TokenProvider>()
            ?: throw DefinitionParameterException("No value found for type '${TokenProvider::class.getFullName()}'")
        return getHttpClient(
            engine,
            tokenProvider,
            parameters.get<String>(1),
            parameters.get<String>(2),
            parameters.get<Long>(3),
            parameters.get<Long>(4)
        )
    }
}
