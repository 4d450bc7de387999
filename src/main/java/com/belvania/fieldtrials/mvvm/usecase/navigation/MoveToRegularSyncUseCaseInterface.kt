/*
 * Single-method contract implemented by MoveToRegularSyncUseCase; execute takes no input and
 * returns nothing.
 */
package com.belvania.fieldtrials.mvvm.usecase.navigation

interface MoveToRegularSyncUseCaseInterface {
    fun execute()
}
