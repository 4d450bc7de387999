package com.belvania.fieldtrials.sync.response

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse

/**
 * Handles saving of sync response data.
 */
fun interface SyncSaveHandler {
    /**
     * Performs the save operation for the given sync response.
     */
    fun save(response: SyncDataResponse.SyncDataWithSyncBackResponse)
}
