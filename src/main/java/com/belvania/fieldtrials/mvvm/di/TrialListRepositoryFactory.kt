/*
 * Builds TrialListRepository from AppServerInterface, TrialIndexDao, a Scheduler, and the trial
 * list and trial detail providers, all resolved by type from the Koin scope, and returns it as
 * TrialListRepositoryInterface. It sits at the bottom of the repository chain: SyncRepository and
 * SendFeedbackRepository depend on it, but it asks for neither, so no cycle forms.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.persistence.daos.TrialIndexDao
import com.belvania.fieldtrials.mvvm.repository.TrialListRepository
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.triallist.TrialsProviderInterface
import io.reactivex.rxjava3.core.Scheduler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object TrialListRepositoryFactory :
    Function2<Scope, ParametersHolder, TrialListRepositoryInterface> {
    override fun invoke(
        scope: Scope,
        definition: ParametersHolder
    ): TrialListRepositoryInterface = TrialListRepository(
        scope.get<AppServerInterface>(),
        scope.get<TrialIndexDao>(),
        scope.get<Scheduler>(),
        scope.get<TrialsProviderInterface>(),
        scope.get<TrialDetailProviderInterface>()
    )
}
