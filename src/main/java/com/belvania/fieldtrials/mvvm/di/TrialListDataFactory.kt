/*
 * Koin factory that builds TrialListData on the TrialsProviderInterface resolved from the scope;
 * the parameters passed at injection time are ignored.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.triallist.TrialListData
import com.belvania.fieldtrials.triallist.TrialsProviderInterface

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialListDataFactory: (Scope, ParametersHolder) -> TrialListData {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): TrialListData {
        val trialsProvider = scope.get<TrialsProviderInterface>()
        return TrialListData(
            trialsProvider
        )
    }
}
