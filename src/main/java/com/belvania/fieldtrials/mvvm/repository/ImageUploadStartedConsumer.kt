/*
 * Rewrites the shared sync state's step text to show which image is starting, counted from 1, out
 * of imagesCount.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.belvania.fieldtrials.R

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

class ImageUploadStartedConsumer(private val repository: SyncRepository) : Consumer<Disposable> {
    override fun accept(it: Disposable) {
        val syncState = repository.syncStateSubject.value ?: SyncRepository.State()
        val newState = syncState.copy(
            stepText = repository.resourceProvider.getString(
                R.string.sel_sync_step_syncing_trial_images,
                syncState.imagesDone + 1,
                syncState.imagesCount
            )
        )
        repository.syncStateSubject.onNext(newState)
    }
}
