/*
 * Serializable record pairing an integer id with a name string.
 */
package networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class AttributeChoiceAPIModel(
    val id: Int,
    val name: String
)
