/*
 * When the upload stream errors, publishes the current sync state, or a default State if there is
 * none, with the pending and finished upload counts reset to zero and the error message
 * overwritten.
 */
package com.belvania.fieldtrials.mvvm.repository

import io.reactivex.rxjava3.functions.Consumer

private class UploadFilesErrorConsumer<T>(private val repository: SyncRepository) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        repository.syncStateSubject.onNext(
            (repository.syncStateSubject.value
                ?: SyncRepository.State()).copy(
                pendingUploads = 0,
                finishedUploads = 0,
                errorMessage = ""
            )
        )
    }
}
