package app.models

import networking.models.response.CropVarietyAPIModel

fun CropVarietyAPIModel.toModel(): CropVarietyModel {
    // The API's dimensionId becomes the model's varietyId.
    return CropVarietyModel(cropId = cropId, varietyId = dimensionId)
}
