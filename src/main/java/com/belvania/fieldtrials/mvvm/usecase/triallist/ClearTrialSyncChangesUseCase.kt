package com.belvania.fieldtrials.mvvm.usecase.triallist

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

/**
 * Use case that clears all sync status changes
 */
internal class ClearTrialSyncChangesUseCase(
    private val repository: TrialListRepositoryInterface
) {
    /**
     * Takes no trial id, so the repository decides the whole scope of clearing.
     */
    fun execute() {
        repository.clearTrialSyncChanges()
    }
}
