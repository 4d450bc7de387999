/*
 * Describes one selectable measurement choice as decoded from a sync response, with an optional
 * attached file.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only file_name and file_public_url may be null; measurement_type_id ties the choice to a
 * measurement type by id.
 */
@Serializable
data class SyncDataMeasurementChoiceAPIModel(
    val id: String,
    val name: String,
    @SerialName("measurement_type_id")
    val measurementTypeId: String,
    val value: String,
    @SerialName("file_name")
    val fileName: String?,
    @SerialName("file_public_url")
    val fileURL: String?
)
