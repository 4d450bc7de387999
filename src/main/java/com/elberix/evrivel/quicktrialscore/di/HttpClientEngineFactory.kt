/*
 * Supplies Koin with an HttpClientEngine by delegating to getHttpClientEngine. Scope and
 * parameters are ignored, so every call goes straight to that function.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.composer.getHttpClientEngine
import io.ktor.client.engine.HttpClientEngine
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HttpClientEngineFactory : (Scope, ParametersHolder) -> HttpClientEngine {

    override fun invoke(scope: Scope, parameters: ParametersHolder): HttpClientEngine = getHttpClientEngine()
}
