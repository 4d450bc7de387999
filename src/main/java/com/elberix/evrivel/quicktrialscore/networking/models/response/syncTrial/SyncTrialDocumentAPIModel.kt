package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API model representing document information in a trial.
 *
 * Contains metadata about trial-related documents including file details
 * and MIME type information.
 *
 * @property id Unique identifier for the document
 * @property trialId Unique identifier for the trial the document belongs to
 * @property fileName Filename of the document
 * @property userFileName Filename of the document as given by the user
 * @property mimeType MIME type of the document (e.g., "application/pdf", "image/jpeg")
 */
@Serializable
data class SyncTrialDocumentAPIModel (
    val id: Int,
    @SerialName("trial_id")
    val trialId: Int,
    @SerialName("file_name")
    val fileName: String,
    @SerialName("user_file_name")
    val userFileName: String,
    @SerialName("mime_type")
    val mimeType: String
)
