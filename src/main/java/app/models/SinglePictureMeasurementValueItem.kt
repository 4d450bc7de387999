/*
 * Serializable pair of a picture's name and optional url, stored under a fixed serial name.
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.evrivel.quicktrialscore.models.SinglePictureMeasurementValueItem")
data class SinglePictureMeasurementValueItem(
	val name: String,
	val url: String?
)
