/*
 * Decodes one sync-data measurement type; every property lacks a default, so a missing key fails
 * decoding.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataMeasurementTypeAPIModel (
    val id: String,
    val name: String,
    @SerialName("rating") val isRating: Boolean,
    @SerialName("embedded")val isEmbedded: Boolean,
)
