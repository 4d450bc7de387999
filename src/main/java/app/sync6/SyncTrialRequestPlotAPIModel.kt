/*
 * Holds one plot of a trial sync request as a kotlinx.serialization data class, renaming most
 * properties to snake_case JSON keys.
 */
package app.sync6

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name identifies the type, as in polymorphic discriminators, not any field
 * key; rowPosition is written as range_position, and unannotated properties keep their Kotlin
 * names.
 */
@Serializable
@SerialName("com.example.trialsapp.core.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel")
data class SyncTrialRequestPlotAPIModel(
    val id: String,
    @SerialName("reference_dim_id")
    val referenceDimensionId: String?,
    val name: String,
    @SerialName("custom_name")
    val hasCustomName: Boolean,
    val number: Int,
    @SerialName("column_position")
    val columnPosition: Int?,
    @SerialName("range_position")
    val rowPosition: Int?,
    @SerialName("deleted")
    val isDeleted: Boolean,
    @SerialName("history_id")
    val historyId: String?,
    @SerialName("created_on_device")
    val isCreatedOnDevice: Boolean,
    val length: Int,
    val dimensions: List<String>?,
    @SerialName("trial_id")
    val trialId: String?,
    @SerialName("treatment_id")
    val treatmentId: Int?
)
