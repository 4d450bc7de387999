/*
 * Builds the API object for Koin from two caller-supplied parameters: an HttpClient and a callback
 * that yields a TaskLoggingClient or null. The coroutine dispatcher is not a parameter; every API
 * made here receives Dispatchers.Default.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.networking.API
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object ApiFactory : (Scope, ParametersHolder) -> API {

    override fun invoke(scope: Scope, parameters: ParametersHolder): API {
        val dispatcher = Dispatchers.Default
        val httpClient = parameters.getOrNull<HttpClient>()
            ?: throw DefinitionParameterException("No value found for type '${HttpClient::class.getFullName()}'")
        // Generic types are erased at runtime, so this lookup can only see a zero-argument
        // function. The caller must pass the one returning TaskLoggingClient?, and the error names
        // Function0 for the same reason.
        val taskLoggingClientCallback = parameters.getOrNull<() -> TaskLoggingClient?>()
            ?: throw DefinitionParameterException("No value found for type '${Function0::class.getFullName()}'")
        return API(dispatcher, httpClient, taskLoggingClientCallback)
    }
}
