/*
 * Holds one dataset record decoded from the sync response by kotlinx.serialization, with
 * @SerialName mapping snake_case JSON keys such as trial_id onto camelCase properties.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails if the JSON object lacks any of the ten keys.
 */
@Serializable
data class SyncDataDatasetAPIModel(
    val id: String,
    val name: String,
    val code: String,
    val order: Int,
    @SerialName("trial_id") val trialId: String,
    @SerialName("image_resolution_width") val imageResolutionWidth: Int,
    @SerialName("image_resolution_height") val imageResolutionHeight: Int,
    @SerialName("skip_dimension_selection") val shouldSkipDimensionSelection: Boolean,
    @SerialName("force_site_selection") val shouldForceSiteSelection: Boolean,
    @SerialName("can_add_fact") val canAddFact: Boolean
)
