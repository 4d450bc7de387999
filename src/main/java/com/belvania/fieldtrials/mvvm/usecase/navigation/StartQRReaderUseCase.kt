package com.belvania.fieldtrials.mvvm.usecase.navigation

import com.belvania.fieldtrials.mvvm.repository.MainRepository

/**
 * Use case to start QR reader screen
 */
internal class StartQRReaderUseCase(
    private val mainRepository: MainRepository
) {
    /**
     * Goes through the repository, not the router, unlike most other screen starts.
     */
    fun execute() {
        mainRepository.startQrReader()
    }
}
