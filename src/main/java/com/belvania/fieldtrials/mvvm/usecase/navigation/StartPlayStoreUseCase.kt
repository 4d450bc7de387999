package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.base.Router

/**
 * Use case to open play store
 */
internal class StartPlayStoreUseCase(
    private val router: Router
) {

    /**
     * Opening the store is left entirely to the router; nothing is returned.
     */
    fun execute() {
        router.startPlayStore()
    }
}
