/*
 * Implements MoveToRegularSyncUseCaseInterface by forwarding execute straight to the router's
 * moveToRegularSync call.
 */
package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.base.Router

internal class MoveToRegularSyncUseCase(private val router: Router) :
    MoveToRegularSyncUseCaseInterface {
    override fun execute() {
        router.moveToRegularSync()
    }
}
