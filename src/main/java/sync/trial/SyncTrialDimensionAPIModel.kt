package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.models.response.DimensionAttributeValue

/**
 * When mapped, each attribute entry is converted through toDimensionAttributeValueModel, keeping
 * list order.
 */
@Serializable
data class SyncTrialDimensionAPIModel(
    val id: String,
    val name: String,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: Int,
    @SerialName("anonymized_code")
    val anonymizedCode: String?,
    val attributes: List<DimensionAttributeValue>,
)
