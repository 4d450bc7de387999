/*
 * Supplies Koin with a SaveFilterUseCase and hands it the TrialListRepositoryInterface resolved
 * from the scope. When RepositoryModuleDefinition is loaded, that repository is a single, so this
 * use case shares it with the other list use cases.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.trialfilter.SaveFilterUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object SaveFilterUseCaseFactory :
    Function2<Scope, ParametersHolder, SaveFilterUseCase> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SaveFilterUseCase =
        SaveFilterUseCase(scope.get<TrialListRepositoryInterface>())
}
