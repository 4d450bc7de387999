/*
 * Builds a StartOverviewUseCase for Koin from the Router resolved in the scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartOverviewUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StartOverviewUseCaseDefinition : (Scope, ParametersHolder) -> StartOverviewUseCase {
    /**
     * Each invocation creates a fresh use case, and injection parameters are not read.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = StartOverviewUseCase(scope.get<Router>(null,null))
}
