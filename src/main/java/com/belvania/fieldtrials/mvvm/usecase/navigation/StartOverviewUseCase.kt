/*
 * Forwards the trial, visit and optional site IDs unchanged to the router to start the overview.
 */
package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.base.Router

/**
 * Use case that handles opening the overview.
 */
internal class StartOverviewUseCase(
    private val router: Router
) {

    /**
     * siteId may be null and is passed on without a check.
     */
    fun execute(trialId: String,
                visitId: String,
                siteId: String?
    ) {
        router.startOverviewRouter(trialId, visitId, siteId)
    }
}
