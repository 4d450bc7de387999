/*
 * Converts a crop variety API response into CropVarietyModel, taking varietyId from the response's
 * dimensionId.
 */
package app.models

import com.elberix.evrivel.quicktrialscore.networking.models.response.CropVarietyAPIModel

fun CropVarietyAPIModel.toModel(): CropVarietyModel {
    return CropVarietyModel(cropId = cropId, varietyId = dimensionId)
}
