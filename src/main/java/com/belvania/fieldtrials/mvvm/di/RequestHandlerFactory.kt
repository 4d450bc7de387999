/*
 * Koin factory that builds a RequestHandler purely from fixed values, taking nothing from the
 * scope or the parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.sync.RequestHandler
import com.belvania.fieldtrials.sync.infrastructure.RequestHandlerInterface

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RequestHandlerFactory: (Scope, ParametersHolder) -> RequestHandlerInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): RequestHandlerInterface {
        // 20L and the two empty Call callbacks are passed as they stand, so every instance built
        // here is configured identically.
        return RequestHandler(
            20L,
            RequestHandlerCallbackFirst,
            RequestHandlerCallbackSecond
        )
    }
}
