/*
 * Creates a MainRepository that needs no dependencies. RepositoryModuleDefinition registers it as
 * a single, so Koin keeps one shared instance once it is built.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.MainRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object MainRepositoryFactory :
    Function2<Scope, ParametersHolder, MainRepository> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MainRepository =
        MainRepository()
}
