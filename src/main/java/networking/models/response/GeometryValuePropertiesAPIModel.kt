/*
 * Optional area of a geometry value, null when absent.
 */
package networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class GeometryValuePropertiesAPIModel (
    val area: Double? = null
)
