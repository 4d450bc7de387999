package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.base.Router

/**
 * Use case that handles opening of visit selection
 */
internal class StartVisitSelectionUseCase(
    private val router: Router
) {

    /**
     * All four ids are non-null here, unlike the overview, where site id is optional.
     */
    fun execute(plotId: String, trialId: String, datasetId: String, siteId: String) {
        router.startVisitSelection(plotId, trialId, datasetId, siteId)
    }
}
