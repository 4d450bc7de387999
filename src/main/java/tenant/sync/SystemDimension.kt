package tenant.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A system dimension as the server sends it in the tenant sync ("system_dimensions").
 */
@Serializable
data class SystemDimension(
    @SerialName("id")
    val id: String,
    @SerialName("name")
    val name: String,
    @SerialName("code")
    val code: String,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: Int,
    @SerialName("anonymized_code")
    val anonymizedCode: String?
)
