/*
 * Koin factory for the overview visit data provider, combining one dependency resolved from the
 * scope with two DAOs read from the Dao holder.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.overview.data.OverviewVisitDataProvider
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.utils.Dao

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object OverviewVisitDataProviderFactory: (Scope, ParametersHolder) -> OverviewVisitDataProviderInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): OverviewVisitDataProviderInterface {
        val trialDetailProvider = scope.get<TrialDetailProviderInterface>()
        // Only the trial detail provider comes from Koin; mm and visit are read from the Dao
        // object on each invocation, outside the scope's control, and the ParametersHolder is
        // unused.
        val mm = Dao.mm
        val visit = Dao.visit
        return OverviewVisitDataProvider(
            trialDetailProvider,
            mm,
            visit
        )
    }
}
