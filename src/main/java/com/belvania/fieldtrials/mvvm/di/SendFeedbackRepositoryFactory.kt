/*
 * Builds SendFeedbackRepository on top of the SyncRepositoryInterface single. Creating it
 * therefore also creates SyncRepository, and through that TrialListRepository, if they do not
 * exist yet.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.SendFeedbackRepository
import com.belvania.fieldtrials.mvvm.repository.SyncRepositoryInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object SendFeedbackRepositoryFactory :
    Function2<Scope, ParametersHolder, SendFeedbackRepository> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SendFeedbackRepository =
        SendFeedbackRepository(
            scope.get<SyncRepositoryInterface>()
        )
}
