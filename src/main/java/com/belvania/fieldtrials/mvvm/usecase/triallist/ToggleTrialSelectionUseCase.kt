package com.belvania.fieldtrials.mvvm.usecase.triallist

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

/**
 * Use case that handles toggle switch interaction for a single trial position
 * and updates the repository
 */
internal class ToggleTrialSelectionUseCase(
    private val repository: TrialListRepositoryInterface
) {

    /**
     * Passes an explicit state for one trial id, unlike the argument-free global toggle.
     */
    fun execute(trialId: String, enabled: Boolean) {
        repository.addSyncEnabledChange(trialId, enabled)
    }
}
