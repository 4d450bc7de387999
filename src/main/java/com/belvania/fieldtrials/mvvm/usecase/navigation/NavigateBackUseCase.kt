package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.repository.MainRepository

/**
 * Use case to navigate to the previous screen
 */
internal class NavigateBackUseCase(
    private val mainRepository: MainRepository
) {
    /**
     * Back navigation goes through the repository rather than through the router.
     */
    fun execute() {
        mainRepository.popNavigationStack()
    }
}
