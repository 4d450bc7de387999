package app.models

import kotlinx.serialization.Serializable

/**
 * Private and sealed, so only this file can see or subclass it.
 */
@Serializable
private sealed class GeoJsonFeature
