/*
 * Describes one plot as sent in a sync data request, with each property tied by SerialName to the
 * snake_case key used in the JSON body.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName values fix the wire keys, so Kotlin properties can be renamed freely but editing
 * a SerialName changes the payload. The nullable fields have no defaults, so they must still be
 * passed when constructing an instance.
 */
@Serializable
data class SyncDataRequestPlotAPIModel(
    @SerialName("id")
    val id: String,
    @SerialName("reference_dim_id")
    val referenceDimensionId: String?,
    @SerialName("name")
    val name: String,
    @SerialName("custom_name")
    val hasCustomName: Boolean,
    @SerialName("number")
    val number: Int,
    @SerialName("column_position")
    val columnPosition: Int?,
    @SerialName("range_position")
    val rangePosition: Int?,
    @SerialName("deleted")
    val isDeleted: Boolean,
    @SerialName("history_id")
    val historyId: String?,
    @SerialName("created_on_device")
    val isCreatedOnDevice: Boolean,
    @SerialName("length")
    val length: Int,
    @SerialName("dimension_ids")
    val dimensions: List<String>?,
    @SerialName("trial_id")
    val trialId: String?,
    @SerialName("treatment_id")
    val treatmentId: Int?
)
