/*
 * Makes an OpenSettingsUseCase wired to the Router found in the Koin scope. The lookup happens
 * each time invoke runs, so a Router definition must be visible by then.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenSettingsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object OpenSettingsUseCaseFactory :
    Function2<Scope, ParametersHolder, OpenSettingsUseCase> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenSettingsUseCase =
        OpenSettingsUseCase(scope.get<Router>())
}
