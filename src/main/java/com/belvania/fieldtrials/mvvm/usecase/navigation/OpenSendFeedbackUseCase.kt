package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.repository.MainRepository

/**
 * Use case to navigate to the "Send Feedback" screen
 */
internal class OpenSendFeedbackUseCase(
    private val mainRepository: MainRepository
) {
    fun execute() {
        // Like the filter screen, this action also starts at the trial list pager destination.
        mainRepository.pushNextNavigationDestination(
            R.id.action_trialListPagerFragment_to_sendFeedbackFragment
        )
    }
}
