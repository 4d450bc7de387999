package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A system dimension meta as the server sends it in the tenant sync ("system_dimension_metas").
 */
@Serializable
data class DimensionMeta2(
    @SerialName("id")
    val id: Int,
    @SerialName("name")
    val name: String,
    @SerialName("slug")
    val slug: String?,
    @SerialName("is_date")
    val isDate: Boolean
)
