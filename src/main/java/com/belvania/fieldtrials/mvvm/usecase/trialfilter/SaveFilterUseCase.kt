/*
 * Packs the chosen filter values into one TrialFilterData and hands it to the trial list
 * repository in a single setFilters call.
 */
package com.belvania.fieldtrials.mvvm.usecase.trialfilter

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.repository.model.TrialFilterData

/**
 * Use case that handles saving trial list filters
 */
internal class SaveFilterUseCase(
    private val trialListRepository: TrialListRepositoryInterface
) {

    fun execute(
        selectedCrop: String?,
        selectedCustomer: String?,
        selectedPartner: String?,
        selectedShowSyncEnabled: Boolean,
    ) {
        // Arguments go in positional order: crop, customer, partner, then the sync flag; null
        // selections pass through unchanged.
        trialListRepository.setFilters(
            TrialFilterData(
                selectedCrop,
                selectedCustomer,
                selectedPartner,
                selectedShowSyncEnabled
            )
        )
    }
}
