/*
 * Koin definition that constructs a NavigateBackUseCase around the scope's MainRepository.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.MainRepository
import com.belvania.fieldtrials.mvvm.usecase.navigation.NavigateBackUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NavigateBackUseCaseDefinition : (Scope, ParametersHolder) -> NavigateBackUseCase {
    /**
     * The ParametersHolder argument matches Koin's definition signature but is never read.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder)= NavigateBackUseCase(scope.get<MainRepository>(null,null))
}
