package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.repository.MainRepository

/**
 * Use case to close the soft keyboard
 */
internal class CloseSoftKeyboardUseCase(
    private val mainRepository: MainRepository
) {
    /**
     * Delegates to the repository; this class holds no state of its own.
     */
    fun execute() {
        mainRepository.closeSoftKeyboard()
    }
}
