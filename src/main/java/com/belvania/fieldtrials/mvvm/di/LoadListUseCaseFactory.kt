/*
 * Supplies Koin with a LoadListUseCase built around whatever TrialListRepositoryInterface the
 * scope resolves. Because it is a Function2 object, it can be passed wherever Koin expects a
 * definition lambda.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.triallist.LoadListUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object LoadListUseCaseFactory :
    Function2<Scope, ParametersHolder, LoadListUseCase> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LoadListUseCase =
        LoadListUseCase(scope.get<TrialListRepositoryInterface>())
}
