/*
 * One picture from a trial sync response, tied to its measurement meta through brameTorId.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only description may be null in the JSON.
 */
@Serializable
data class SyncTrialBrameTorPictureAPIModel(
    val id: Int,
    @SerialName("measurement_meta_id")
    val brameTorId: Int,
    val description: String?,
    @SerialName("file_name")
    val fileName: String,
    @SerialName("file_public_url")
    val fileURL: String
)
