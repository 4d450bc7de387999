/*
 * Immutable pairing of a crop id with a variety id, both strings, usable as a Model.
 */
package app.models


data class CropVarietyModel(
        val cropId: String,
        val varietyId: String
) : Model
