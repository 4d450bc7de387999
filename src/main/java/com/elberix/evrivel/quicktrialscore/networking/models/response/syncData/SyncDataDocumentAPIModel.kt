/*
 * Decodes one document entry from sync data JSON, tied to a trial by trialId.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All five keys are required, since no property has a default.
 */
@Serializable
data class SyncDataDocumentAPIModel (
    @SerialName("id")
    val id: String,
    @SerialName("trial_id")
    val trialId: String,
    @SerialName("file_name")
    val fileName: String,
    @SerialName("user_file_name")
    val userFileName: String,
    @SerialName("mime_type")
    val mimeType: String
)
