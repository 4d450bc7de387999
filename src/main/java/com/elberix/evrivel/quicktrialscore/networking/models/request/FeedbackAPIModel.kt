/*
 * Serializable feedback record whose email and timestamp fields use snake_case JSON keys.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackAPIModel(
    val id: String,
    val message: String,
    @SerialName("user_email") val email: String,
    @SerialName("created_timestamp") val timestamp: LocalDateTime
)
