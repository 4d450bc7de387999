/*
 * Models the reply to a trial sync as two cases, decoded by SyncTrialResponseSerializer; both
 * cases carry the "saved" flag.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = SyncTrialResponseSerializer::class)
sealed class SyncTrialResponse {

    @Serializable
    data class ChangedTrial(
        @SerialName(value = "saved")
        val isSaved: Boolean,
        val trial: TrialAPIModel?
    ) : SyncTrialResponse()

    @Serializable
    data class UnchangedTrial(
        @SerialName(value = "saved")
        val isSaved: Boolean
    ) : SyncTrialResponse()
}
