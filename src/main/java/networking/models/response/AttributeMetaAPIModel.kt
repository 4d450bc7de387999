/*
 * Serializable attribute metadata; snake_case JSON keys map to camelCase properties through
 * SerialName, and choiceListId can be null.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttributeMetaAPIModel(
    val id: Int,
    @SerialName("internal_order") val internalOrder: Int,
    @SerialName("dimension_meta_id")val dimensionMetaId: Int,
    val name: String,
    val code: String,
    val type: String,
    @SerialName("choice_list_id") val choiceListId: Int?
)
