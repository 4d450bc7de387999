/*
 * Pushes the navigation action that leads from the trial list pager to the trial filter screen
 * onto the main repository's navigation destinations.
 */
package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.repository.MainRepository

/**
 * Use case to navigate to the filter screen
 */
internal class OpenFilterUseCase(
    private val mainRepository: MainRepository
) {
    fun execute() {
        mainRepository.pushNextNavigationDestination(
            R.id.action_trialListPagerFragment_to_trialFilterFragment
        )
    }
}
