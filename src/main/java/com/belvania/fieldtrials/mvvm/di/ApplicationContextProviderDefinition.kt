/*
 * Supplies a Koin definition function that builds a new ApplicationContextProvider on every
 * invoke, ignoring both scope and parameters, and exposes it only through its interface type.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.overview.edit.data.ApplicationContextProvider
import com.belvania.fieldtrials.overview.edit.data.ApplicationContextProviderInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ApplicationContextProviderDefinition : Function2<Scope, ParametersHolder, ApplicationContextProviderInterface> {
    override fun invoke(scope: Scope, params: ParametersHolder): ApplicationContextProviderInterface =
        ApplicationContextProvider()
}
