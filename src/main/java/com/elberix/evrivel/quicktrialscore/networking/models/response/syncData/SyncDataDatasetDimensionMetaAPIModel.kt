/*
 * Describes one dataset dimension meta entry as it arrives in a sync response, using
 * kotlinx.serialization with each snake_case JSON key bound through SerialName. The extension
 * toDatasetDimensionMetaModel turns it into the app's DatasetDimensionMetaModel.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.DatasetDimensionMetaLinkAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is non-null with no default, so decoding fails if any key is missing or null;
 * "limit_tos" must be present, even as an empty array.
 */
@Serializable
data class SyncDataDatasetDimensionMetaAPIModel(
    @SerialName("id")
    val id: String,
    @SerialName("dataset_id")
    val datasetId: String,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: String,
    @SerialName("order")
    val order: Int,
    @SerialName("internal_order")
    val internalOrder: Int,
    @SerialName("visibility")
    val visibility: String,
    @SerialName("use_for_plot")
    val shouldUseForPlot: Boolean,
    @SerialName("required")
    val isRequired: Boolean,
    @SerialName("allow_create")
    val shouldAllowCreation: Boolean,
    @SerialName("limit_tos")
    val linkedDimensions: List<DatasetDimensionMetaLinkAPIModel>
)
