/*
 * Builds a sync data request from a sync-back flag, and the result may be null.
 */
package com.belvania.fieldtrials.sync.infrastructure

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest

interface SyncPayloadCreator {
    fun create(syncBack: Boolean): SyncDataRequest?
}
