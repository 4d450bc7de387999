/*
 * Feature holding a PolygonGeometry and its properties; its SerialName tags it among
 * GeoJsonFeature subclasses, with type defaulting to "Feature".
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.fieldapp.fieldappcore.models.PolygonFeature")
internal data class PolygonFeature(
    override val type: String = "Feature",
    override val geometry: PolygonGeometry,
    override val properties: Properties,
): GeoJsonFeature()
