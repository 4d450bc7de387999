/*
 * Asks the trial list repository to fetch synced trials; nothing is returned to the caller.
 */
package com.belvania.fieldtrials.mvvm.usecase.triallist

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

internal class RefreshSyncedTrialsUseCase(
    private val repository: TrialListRepositoryInterface
) {

    fun execute() {
        repository.fetchSyncedTrials()
    }
}
