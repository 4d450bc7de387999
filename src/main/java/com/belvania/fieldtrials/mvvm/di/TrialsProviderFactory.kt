/*
 * Koin factory for the TrialsProviderInterface that TrialListDataFactory resolves: it pairs the
 * trial DAO from the Dao holder with the TrialFilterQueryProvider resolved from the scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.dataProvider.TrialFilterQueryProvider
import com.belvania.fieldtrials.triallist.TrialsProvider
import com.belvania.fieldtrials.triallist.TrialsProviderInterface
import com.belvania.fieldtrials.utils.Dao

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialsProviderFactory: (Scope, ParametersHolder) -> TrialsProviderInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): TrialsProviderInterface {
        // Read from the Dao object on every call rather than resolved through Koin.
        val dao = Dao.trial
        val trialFilterQueryProvider = scope.get<TrialFilterQueryProvider>()
        return TrialsProvider(
            dao,
            trialFilterQueryProvider
        )
    }
}
