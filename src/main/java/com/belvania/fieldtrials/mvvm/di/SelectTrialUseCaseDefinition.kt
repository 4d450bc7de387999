/*
 * Koin definition object returning a SelectTrialUseCase that wraps the scope's Router.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.navigation.SelectTrialUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SelectTrialUseCaseDefinition : (Scope, ParametersHolder) -> SelectTrialUseCase  {
    /**
     * Koin throws here if no Router is registered in the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = SelectTrialUseCase(scope.get<Router>(null,null))
}
