package app.models

import app.common.Model

/**
 * The mapper fills varietyId from the API's dimensionId.
 */
data class CropVarietyModel(
        val cropId: String,
        val varietyId: String
) : Model
