/*
 * Decodes one dimension link record from JSON, mapping snake_case keys to Kotlin property names.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key is required, since no property has a default value.
 */
@Serializable
data class DatasetDimensionMetaLinkAPIModel(
    val id: Int,
    @SerialName("dimension_id")
    val dimensionId: String,
    @SerialName("optional")
    val isOptional: Boolean,
    @SerialName("name_override")
    val nameOverride: String
)
