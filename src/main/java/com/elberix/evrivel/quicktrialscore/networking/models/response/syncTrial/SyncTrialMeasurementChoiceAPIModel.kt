package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API model representing choice options within measurement types.
 *
 * Contains individual choice definitions that belong to measurement
 * types, including optional file name and public URL references.
 *
 * @property id Unique identifier for this measurement choice
 * @property name The name of the choice option
 * @property measurementTypeId ID of the measurement type this choice belongs to
 * @property value The value of the choice option
 * @property fileName Optional name of an associated file
 * @property fileURL Optional public URL of an associated file
 */
@Serializable
data class SyncTrialMeasurementChoiceAPIModel (
    val id: Int,
    val name: String,
    @SerialName("measurement_type_id")
    val measurementTypeId: Int,
    val value: String,
    @SerialName("file_name")
    val fileName: String?,
    @SerialName("file_public_url")
    val fileURL: String?
)
