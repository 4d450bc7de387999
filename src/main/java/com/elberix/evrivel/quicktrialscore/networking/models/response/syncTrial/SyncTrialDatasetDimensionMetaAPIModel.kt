/*
 * Describes one dataset dimension entry in a trial sync response, decoded with
 * kotlinx.serialization, where each SerialName maps a snake_case JSON key onto a Kotlin property
 * name, such as limit_tos onto linkedDimensions.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.DatasetDimensionMetaLinkAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so every listed key must be present in the JSON for decoding to
 * succeed.
 */
@Serializable
data class SyncTrialDatasetDimensionMetaAPIModel(
    val id: Int,
    @SerialName("dataset_id") val datasetId: Int,
    @SerialName("dimension_meta_id") val dimensionMetaId: Int,
    val order: Int,
    @SerialName("internal_order") val internalOrder: Int,
    val visibility: String,
    @SerialName("use_for_plot") val shouldUseForPlot: Boolean,
    @SerialName("required") val isRequired: Boolean,
    @SerialName("allow_create") val shouldAllowCreation: Boolean,
    @SerialName("limit_tos") val linkedDimensions: List<DatasetDimensionMetaLinkAPIModel>,
)
