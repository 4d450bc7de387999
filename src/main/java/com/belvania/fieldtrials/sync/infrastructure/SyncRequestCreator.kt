/*
 * Has the same contract as SyncPayloadCreator: a sync-back flag goes in and a nullable
 * SyncDataRequest comes out.
 */
package com.belvania.fieldtrials.sync.infrastructure

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest

interface SyncRequestCreator {
    fun create(syncBack: Boolean): SyncDataRequest?
}
