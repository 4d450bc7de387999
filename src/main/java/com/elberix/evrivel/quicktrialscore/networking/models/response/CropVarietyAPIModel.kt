/*
 * Deserializes a crop variety's JSON, mapping dimension_ptr_id and crop_id into camel-case String
 * fields.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CropVarietyAPIModel(
    @SerialName("dimension_ptr_id")
    val dimensionId: String,
    @SerialName("crop_id")
    val cropId: String,
)
