/*
 * Forwards the ids that a finished sync reports as successful to the trial list repository.
 */
package com.belvania.fieldtrials.mvvm.usecase

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

class SyncFinishedUseCase(
    val trialListRepository: TrialListRepositoryInterface
) {
    fun execute(successfulIds: List<String>) {
        trialListRepository.onSyncFinished(successfulIds)
    }
}
