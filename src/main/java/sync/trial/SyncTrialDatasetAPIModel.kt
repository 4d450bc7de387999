/*
 * Describes one trial dataset as decoded from the sync payload by kotlinx.serialization, with
 * SerialName mapping snake_case JSON keys onto camelCase properties.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so a payload lacking any of these keys fails to decode.
 */
@Serializable
data class SyncTrialDatasetAPIModel(
    val id: Int,
    val name: String,
    val code: String,
    val order: Int,
    @SerialName("image_resolution_width") val imageResolutionWidth: Int,
    @SerialName("image_resolution_height") val imageResolutionHeight: Int,
    @SerialName("skip_dimension_selection") val shouldSkipDimensionSelection: Boolean,
    @SerialName("force_site_selection") val shouldForceSiteSelection: Boolean,
    @SerialName("can_add_fact") val canAddFact: Boolean
)
