/*
 * Koin definition that creates a StartVisitSelectionUseCase around the Router from the scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartVisitSelectionUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StartVisitSelectionUseCaseDefinition : (Scope, ParametersHolder) -> StartVisitSelectionUseCase {
    /**
     * Only the scope is used, and the parameters holder is ignored.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = StartVisitSelectionUseCase(scope.get<Router>(null,null))
}
