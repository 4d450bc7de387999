package app.models

import kotlinx.serialization.Serializable

/**
 * Internal and sealed, so only this package of the module can see or subclass it.
 */
@Serializable
internal sealed class GeoJsonFeature {
    abstract val type: String
    abstract val geometry: Geometry
    abstract val properties: Properties
}
