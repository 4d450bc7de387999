/*
 * Produces an OpenFilterUseCase for Koin, resolving its MainRepository from the scope with no
 * qualifier and no injection parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.MainRepository
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenFilterUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object OpenFilterUseCaseDefinition : (Scope, ParametersHolder)-> OpenFilterUseCase {
    /**
     * Each call constructs a new instance; the way the definition is registered decides whether
     * that instance is shared.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = OpenFilterUseCase(scope.get<MainRepository>(null, null))
}
