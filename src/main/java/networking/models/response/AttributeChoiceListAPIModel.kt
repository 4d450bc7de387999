/*
 * Serializable response model for a choice list: its id, its name and its choices.
 */
package networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class AttributeChoiceListAPIModel (
    val id: Int,
    val name: String,
    val choices: List<AttributeChoiceAPIModel>
)
