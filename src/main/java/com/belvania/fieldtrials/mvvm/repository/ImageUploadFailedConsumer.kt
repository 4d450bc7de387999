/*
 * Counts a failed image upload as done by adding one to imagesDone in the shared sync state, so
 * progress moves past failures.
 */
package com.belvania.fieldtrials.mvvm.repository

import io.reactivex.rxjava3.functions.Consumer

class ImageUploadFailedConsumer(private val repository: SyncRepository) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        val syncState = repository.syncStateSubject.value ?: SyncRepository.State()
        val newState = syncState.copy(
            imagesDone = syncState.imagesDone + 1
        )

        repository.syncStateSubject.onNext(newState)
    }
}
