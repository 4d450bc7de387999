/*
 * Function object that creates a CloseSoftKeyboardUseCase around the MainRepository resolved from
 * the Koin scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.MainRepository
import com.belvania.fieldtrials.mvvm.usecase.navigation.CloseSoftKeyboardUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CloseSoftKeyboardUseCaseDefinition : (Scope, ParametersHolder) -> CloseSoftKeyboardUseCase {
    /**
     * Koin's get throws if the scope has no MainRepository definition.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = CloseSoftKeyboardUseCase(scope.get<MainRepository>(null,null))
}
