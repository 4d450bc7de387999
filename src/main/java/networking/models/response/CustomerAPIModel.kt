/*
 * Holds one customer decoded from JSON as a numeric id and a name.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerAPIModel(
    @SerialName("id")
    val id: Int,
    @SerialName("name")
    val name: String,
)
