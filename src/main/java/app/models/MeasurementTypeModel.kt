/*
 * Measurement type with a numeric id, a name and a rating flag.
 */
package app.models


data class MeasurementTypeModel(
    val id: Int,
    val name: String,
    val isRating: Boolean,
) : Model
