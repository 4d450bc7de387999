/*
 * Response model pairing an order number with an optional dimension id.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class FactDimensionEntryAPIModel(
    val order: Int,
    val dimensionId: String?
)
