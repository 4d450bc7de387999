package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A measurement unit as the server sends it in the tenant and data sync ("units"). The conversion
 * factor and offset convert a value in this unit to its category's base unit.
 */
@Serializable
data class UnitDto(
    @SerialName("id")
    val id: Int,
    @SerialName("name")
    val name: String,
    @SerialName("description")
    val description: String,
    @SerialName("unit_system_id")
    val unitSystemId: String,
    @SerialName("unit_category")
    val unitCategory: String,
    @SerialName("conversion_factor")
    val conversionFactor: Double,
    @SerialName("conversion_offset")
    val conversionOffset: Double,
    @SerialName("deleted")
    val isDeleted: Boolean
)
