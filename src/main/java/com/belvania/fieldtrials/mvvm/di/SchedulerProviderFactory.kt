/*
 * Koin factory that creates a new SchedulerProvider on each call and exposes it as
 * SchedulerProviderInterface; it uses neither the scope nor the parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.SchedulerProvider
import com.belvania.fieldtrials.mvvm.base.SchedulerProviderInterface

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SchedulerProviderFactory: (Scope, ParametersHolder) -> SchedulerProviderInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): SchedulerProviderInterface {
        return SchedulerProvider()
    }
}
