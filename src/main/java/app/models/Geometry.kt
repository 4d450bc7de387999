package app.models

import kotlinx.serialization.Serializable

/**
 * Internal and sealed, so every subclass must be declared in this package of the module.
 */
@Serializable
internal sealed class Geometry {
    abstract val type: String
    abstract val horizontalAccuracies: List<Double>
}
