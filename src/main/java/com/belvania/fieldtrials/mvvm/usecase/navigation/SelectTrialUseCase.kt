package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.base.Router

/**
 * Use case that handles opening trial details.
 */
internal class SelectTrialUseCase(
    private val router: Router
) {

    /**
     * The trial id is passed to the router unchanged, with no validation here.
     */
    fun execute(trialId: String) {
        router.startTrialDetails(trialId)
    }
}
