/*
 * Defines the serializable plot record sent in a sync-data request. Where the JSON key differs
 * from the Kotlin property name, @SerialName supplies the snake_case key, and the class-level name
 * identifies the type.
 */
package app.sync5

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestPlotAPIModel")
data class SyncDataRequestPlotAPIModel(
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
    @SerialName("dimension_ids")
    val dimensions: List<String>?,
    @SerialName("trial_id")
    val trialId: String?,
    @SerialName("treatment_id")
    val treatmentId: Int?
)
