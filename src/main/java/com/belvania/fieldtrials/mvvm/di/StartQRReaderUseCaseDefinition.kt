/*
 * Supplies a StartQRReaderUseCase wired to the scope's MainRepository.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.MainRepository
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartQRReaderUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StartQRReaderUseCaseDefinition : (Scope, ParametersHolder) -> StartQRReaderUseCase {
    /**
     * The lookup uses the default unqualified MainRepository binding, and Koin throws if none
     * exists in this scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = StartQRReaderUseCase(scope.get<MainRepository>(null, null))
}
