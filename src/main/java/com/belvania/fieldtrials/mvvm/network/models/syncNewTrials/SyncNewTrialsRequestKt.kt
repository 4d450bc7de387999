@file:JvmName("SyncNewTrialsRequestKt")

package com.belvania.fieldtrials.mvvm.network.models.syncNewTrials

import networking.request.BaseRequest
import networking.Logger
import networking.SyncToken

import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.sync.api.data.SyncBackToken

/**
 * Sends one SyncToken per fetched SyncBackToken; throws ClassCastException if appContext is not a
 * FieldTrialsApplication.
 */
fun getHasChangedTrialsRequest(baseRequest: BaseRequest) : Logger {
    return Logger(baseRequest.devices,
            baseRequest.appVersion,
            (FieldTrialsApplication.appContext as FieldTrialsApplication).databaseHelper.let { db ->
                SyncBackToken.fetch(db).map { it.toSyncToken() }
            })
}


/**
 * Maps the snake_case fields onto the SyncToken parameters.
 */
fun SyncBackToken.toSyncToken() : SyncToken {
    return SyncToken(
            trialId = trial_id,
            version = version,
            permissionHash = permission_hash
    )
}
