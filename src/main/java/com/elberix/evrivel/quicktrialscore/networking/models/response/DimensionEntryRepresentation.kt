/*
 * Serializable pairing of a numeric dimension meta id with a string dimension id.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class DimensionEntryRepresentation(
    val dimensionMetaId: Int,
    val dimensionId: String
)
