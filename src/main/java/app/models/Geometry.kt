package app.models

import kotlinx.serialization.Serializable

/**
 * Private and sealed, so every subclass must be declared in this file.
 */
@Serializable
private sealed class Geometry
