package com.belvania.fieldtrials.mvvm.usecase.triallist

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

/**
 * Use case that toggles sync enabling in the repository
 */
internal class ToggleSyncEnablingUseCase(
    private val trialListRepository: TrialListRepositoryInterface
) {

    /**
     * Takes no argument; the resulting state is left entirely to the repository.
     */
    fun execute() {
        trialListRepository.toggleSyncEnabling()
    }
}
