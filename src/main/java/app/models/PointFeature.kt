/*
 * Serializable GeoJSON feature for a point, with type defaulting to "Feature" and properties to
 * Properties(0.0).
 */
package app.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PointFeature(override val type: String = "Feature",
                                override val geometry: PointGeometry,
                                override val properties: Properties = Properties(0.0)
) : GeoJsonFeature()
