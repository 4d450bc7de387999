/*
 * Decodes one attribute metadata record from JSON, mapping snake_case keys onto properties.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The choice_list_id key is required but may hold null.
 */
@Serializable
data class AttributeMetaAPIModel(
    val id: Int,
    @SerialName("internal_order")
    val internalOrder: Int,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: Int,
    val name: String,
    val code: String,
    val type: String,
    @SerialName("choice_list_id")
    val choiceListId: Int?
)
