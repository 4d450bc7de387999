/*
 * Decodes one sync-data picture record with kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataBrameTorPictureAPIModel(
    val id: String,
    @SerialName("measurement_meta_id") val brameTorId: String,
    val description: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_public_url") val fileURL: String,
)
