/*
 * Triggers the repository's initial data load, passing through whether to start with all trials
 * enabled.
 */
package com.belvania.fieldtrials.mvvm.usecase.triallist

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

internal class LoadListUseCase(
    private val repository: TrialListRepositoryInterface
) {
    fun execute(startWithAllTrialsEnabled: Boolean) {
        repository.getInitialData(startWithAllTrialsEnabled)
    }
}
