package com.belvania.fieldtrials.mvvm.usecase.triallist

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

/**
 * Use case that updates completed visits visibility according to input parameter.
 */
internal class ChangeCompletedVisitsHiddenUseCase(
    private val repository: TrialListRepositoryInterface
) {

    /**
     * The flag is forwarded unchanged to the repository setter.
     */
    fun execute(enabled: Boolean) {
        repository.setHideCompletedVisits(enabled)
    }
}
