package com.belvania.fieldtrials.sync.response

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse

/**
 * Handles the processing of sync responses.
 * Delegates to SyncDeleteHandler and SyncSaveHandler based on response type.
 */
abstract class SyncResponseHandler(
    private val deleteHandler: SyncDeleteHandler,
    private val saveHandler: SyncSaveHandler,
) {
    open fun handle(response: SyncDataResponse) {
        when (response) {
            is SyncDataResponse.SyncDataWithSyncBackResponse -> {
                // Delete runs before save, so newly saved data is not removed; only trials in
                // unchangedTrials are kept.
                deleteHandler.delete(response.unchangedTrials)
                saveHandler.save(response)
            }

            is SyncDataResponse.SyncDataWithoutSyncBackResponse -> {} // Nothing to do
        }
    }
}
