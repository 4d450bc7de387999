/*
 * Serializable link between a dataset and a dimension meta, carrying ordering, visibility, plot
 * and creation flags, plus the dimensions it links to.
 */
package app.syncdata

import networking.models.response.DatasetDimensionMetaLinkAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys map to camelCase names, and limit_tos becomes linkedDimensions; no property has
 * a default, so decoding needs every key.
 */
@Serializable
internal data class SyncDataDatasetDimensionMetaAPIModel(
    val id: String,
    @SerialName("dataset_id") val datasetId: String,
    @SerialName("dimension_meta_id") val dimensionMetaId: String,
    val order: Int,
    @SerialName("internal_order") val internalOrder: Int,
    val visibility: String,
    @SerialName("use_for_plot") val shouldUseForPlot: Boolean,
    @SerialName("required") val isRequired: Boolean,
    @SerialName("allow_create") val shouldAllowCreation: Boolean,
    @SerialName("limit_tos") val linkedDimensions: List<DatasetDimensionMetaLinkAPIModel>
)
