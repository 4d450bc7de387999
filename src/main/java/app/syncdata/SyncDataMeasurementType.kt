/*
 * Holds a measurement type decoded by kotlinx.serialization, with the JSON keys rating and
 * embedded read into Boolean flags.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataMeasurementTypeAPIModel (
    val id: String,
    val name: String,
    @SerialName("rating")
    val isRating: Boolean,
    @SerialName("embedded")
    val isEmbedded: Boolean
)
