/*
 * Makes a StartPlayStoreUseCase around the Router resolved from the Koin scope.
 * OpenSettingsUseCaseFactory asks for the same Router type, so both use cases get whatever that
 * definition supplies.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartPlayStoreUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object StartPlayStoreUseCaseFactory :
    Function2<Scope, ParametersHolder, StartPlayStoreUseCase> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StartPlayStoreUseCase =
        StartPlayStoreUseCase(scope.get<Router>())
}
