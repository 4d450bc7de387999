/*
 * One picture entry of a multi-picture measurement value.
 */
package app.models

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys are created and modified, not createdAt and modifiedAt.
 */
@Serializable
data class MultiPictureMeasurementValueItem(
    val id: String,
    @SerialName("created")
    val createdAt: Instant,
    @SerialName("modified")
    val modifiedAt: Instant?,
    val comment: String?,
    val url: String?,
    val name: String,
)
