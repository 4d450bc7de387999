/*
 * Holds one dataset record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin property names.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key, including the three boolean flags, is
 * absent.
 */
@Serializable
data class SyncDataDatasetAPIModel(
    val id: String,
    val name: String,
    val code: String,
    val order: Int,
    @SerialName("trial_id")
    val trialId: String,
    @SerialName("image_resolution_width")
    val imageResolutionWidth: Int,
    @SerialName("image_resolution_height")
    val imageResolutionHeight: Int,
    @SerialName("skip_dimension_selection")
    val shouldSkipDimensionSelection: Boolean,
    @SerialName("force_site_selection")
    val shouldForceSiteSelection: Boolean,
    @SerialName("can_add_fact")
    val canAddFact: Boolean,
)
