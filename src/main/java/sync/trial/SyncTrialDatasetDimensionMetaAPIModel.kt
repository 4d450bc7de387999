package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.models.response.DatasetDimensionMetaLinkAPIModel

/**
 * No property has a default, so decoding fails if any key, limit_tos included, is absent.
 */
@Serializable
data class SyncTrialDatasetDimensionMetaAPIModel(
    val id: Int,
    @SerialName("dataset_id")
    val datasetId: Int,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: Int,
    val order: Int,
    @SerialName("internal_order")
    val internalOrder: Int,
    val visibility: String,
    @SerialName("use_for_plot")
    val shouldUseForPlot: Boolean,
    @SerialName("required")
    val isRequired: Boolean,
    @SerialName("allow_create")
    val shouldAllowCreation: Boolean,
    @SerialName("limit_tos")
    val linkedDimensions: List<DatasetDimensionMetaLinkAPIModel>,
)
