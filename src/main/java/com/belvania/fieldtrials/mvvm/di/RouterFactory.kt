/*
 * Koin factory that builds a Router from the scope's Context; resolution fails if no Context is
 * registered.
 */
package com.belvania.fieldtrials.mvvm.di

import android.content.Context

import com.belvania.fieldtrials.mvvm.base.Router

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RouterFactory: (Scope, ParametersHolder) -> Router {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Router {
        val context = scope.get<Context>()
        return Router(context)
    }
}
