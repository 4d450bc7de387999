/*
 * Holds one crop variety decoded from JSON, linking its dimension_ptr_id to its crop_id.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CropVarietyAPIModel(
    @SerialName("dimension_ptr_id")
    val dimensionId: String,
    @SerialName("crop_id")
    val cropId: String,
)
