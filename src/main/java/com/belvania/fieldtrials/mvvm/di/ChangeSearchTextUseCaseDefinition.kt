/*
 * Supplies Koin with a ChangeSearchTextUseCase wired to whatever TrialListRepositoryInterface
 * instance the supplied scope provides.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.triallist.ChangeSearchTextUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChangeSearchTextUseCaseDefinition: (Scope, ParametersHolder) -> ChangeSearchTextUseCase {
    /**
     * Parameters passed at injection time are not read, so the use case depends only on the scope
     * lookup.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) : ChangeSearchTextUseCase = ChangeSearchTextUseCase(scope.get<TrialListRepositoryInterface>(null, null))
}
