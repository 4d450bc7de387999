/*
 * Serializable feedback record for the network, with snake_case JSON keys for email and timestamp.
 */
package networking.request

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamp serializes as an ISO-8601 local date-time, with no zone or offset.
 */
@Serializable
data class FeedbackAPIModel (

    val id: String,

    val message: String,

    @SerialName("user_email")
    val email: String,

    @SerialName("created_timestamp")
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val timestamp: LocalDateTime

)
