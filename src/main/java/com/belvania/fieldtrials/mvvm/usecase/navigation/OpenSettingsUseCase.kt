/*
 * Opens settings by calling the router's startSettingsActivity, with no arguments or checks.
 */
package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.base.Router

internal class OpenSettingsUseCase(private val router: Router) {
    fun execute() {
        router.startSettingsActivity()
    }
}
