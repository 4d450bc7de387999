/*
 * Koin factory that wraps the Context resolved from the scope in a ResourceProvider and returns it
 * as ResourceProviderInterface, so consumers depend only on the interface.
 */
package com.belvania.fieldtrials.mvvm.di

import android.content.Context

import com.belvania.fieldtrials.mvvm.base.ResourceProvider
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ResourceProviderFactory: (Scope, ParametersHolder) -> ResourceProviderInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ResourceProviderInterface {
        val context = scope.get<Context>()
        return ResourceProvider(context)
    }
}
