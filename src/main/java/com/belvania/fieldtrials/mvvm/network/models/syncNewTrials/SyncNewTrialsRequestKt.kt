/*
 * Builds the request that asks which trials have changed, sending the device and app version from
 * the base request plus one sync token per stored SyncBackToken.
 */
@file:JvmName("SyncNewTrialsRequestKt")

package com.belvania.fieldtrials.mvvm.network.models.syncNewTrials

import com.elberix.evrivel.quicktrialscore.networking.models.request.BaseRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.HasChangedTrialsRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncToken

import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.sync.api.data.SyncBackToken

fun getHasChangedTrialsRequest(baseRequest: BaseRequest) : HasChangedTrialsRequest {
    return HasChangedTrialsRequest(baseRequest.device,
            baseRequest.appVersion,
            (FieldTrialsApplication.appContext as FieldTrialsApplication).databaseHelper.let { db ->
                SyncBackToken.fetch(db).map { it.toSyncToken() }
            })
}


/**
 * Renames fields: trial_id becomes id and permission_hash becomes hash.
 */
fun SyncBackToken.toSyncToken() : SyncToken {
    return SyncToken(
            id = trial_id,
            version = version,
            hash = permission_hash
    )
}
