package app.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization skips default values on encode unless encodeDefaults is set.
 */
@Serializable
private data class PointFeature(val type: String = "Feature",
                                val geometry: PointGeometry,
                                val properties: Properties = Properties(0.0)
) : GeoJsonFeature()
