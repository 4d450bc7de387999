/*
 * Produces the API client for Koin: it reads a token provider, the "serverBaseUrl" string and a
 * remote-config timeout from the scope, builds an HttpClient from those plus the device locale,
 * then resolves the API under the "withParams" qualifier, passing that client and a tenant lookup.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider
import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface
import io.ktor.client.HttpClient
import java.util.Locale
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object ApiDefinition : Function2<Scope, ParametersHolder, API> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): API {
        val tokenProvider: TokenProvider = scope.get()
        val baseUrl: String = scope.get(named("serverBaseUrl"))
        // remote config holds the timeout in seconds
        val timeoutInMillis = 1000 * scope.get<ValueProviderInterface>().getLong("v2_timeout_seconds")
        val localeValue = "${Locale.getDefault().language}_${Locale.getDefault().country}"
        val client: HttpClient = scope.get {
            parametersOf(tokenProvider, baseUrl, localeValue, 3000, timeoutInMillis)
        }
        // The tenant string is resolved from the scope each time this lambda runs, not when the
        // API is built.
        val tenantProvider: () -> String = { scope.get(named("tenant")) }
        return scope.get(named("withParams")) { parametersOf(client, tenantProvider) }
    }
}
